/*
 * Lists top-up meter products followed by one extra row that opens the prepayment ID view. Layout
 * resource ids double as view types, so onCreateViewHolder inflates the view type directly and
 * picks the holder from it. Clicks go to an optional OnItemListener. It can be set at any time,
 * because it is read only when a click happens.
 */
package com.solmenix.cxr.payments.spayg.main

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.business.model.TopUpMeterProduct

class SpaygMainAdapter(
    val items: List<TopUpMeterProduct>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemListener {
        fun onSelectedItem(item: TopUpMeterProduct)
        fun onPPIdSelected()
    }

    private var mItemListener: OnItemListener? = null

    fun setOnItemListener(listener: OnItemListener) {
        mItemListener = listener
    }

    /**
     * Adds one row after the products for the PPID button. With 3 products the count is 4, and
     * position 3 is the button.
     */
    override fun getItemCount(): Int = items.count() + 1

    override fun getItemViewType(position: Int): Int {
        return when {
            position < items.count() -> METER_POINT
            else -> PPID
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder

        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(viewType, parent, false)

        viewHolder = when (viewType) {
            METER_POINT -> SpaygTopUpItemViewHolder(view)
            else -> PPIdViewHolder(view)
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SpaygTopUpItemViewHolder -> {
                // Only positions below items.count() get this holder type, so position always
                // indexes items.
                val item = items[position]
                holder.setMeter(item) {
                    mItemListener?.onSelectedItem(item)
                }
            }
            is PPIdViewHolder -> {
                holder.itemView.setOnClickListener {
                    mItemListener?.onPPIdSelected()
                }
            }
            else -> {}
        }
    }

    companion object {

        @LayoutRes
        const val METER_POINT = R.layout.item_top_up
        @LayoutRes
        const val PPID = R.layout.item_ppid_button

    }

}
