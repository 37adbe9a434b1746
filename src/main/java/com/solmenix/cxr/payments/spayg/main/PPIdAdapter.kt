/*
 * Shows each MeterPoint as a row inflated from item_ppid, with one PPIdProductViewHolder per row
 * filling its text from the MeterPoint at the same position.
 */
package com.solmenix.cxr.payments.spayg.main

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.MeterPoint

class PPIdAdapter(
    private val list: List<MeterPoint>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder

        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_ppid, parent, false)
        viewHolder = PPIdProductViewHolder(view)

        return viewHolder
    }

    override fun getItemCount(): Int = list.size

    /**
     * onCreateViewHolder only ever returns PPIdProductViewHolder, so the else branch is not
     * reached, and position indexes list directly.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PPIdProductViewHolder -> holder.updateView(list[position])
            else -> {}
        }
    }
}
