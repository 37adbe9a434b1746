/*
 * Binds the home list's meters row, keeping one smart_meter_topup_layout child per
 * TopUpMeterProduct inside the meters LinearLayout. setMeters first resizes the container by
 * inflating new children or removing trailing ones, so existing views are reused across rebinds.
 * It then fills child i from meter i through TopUpMeterProductViewModel and wires each top-up
 * button to the listener.
 */
package com.solmenix.cxr.home

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.children
import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R
import com.solmenix.cxr.business.model.TopUpMeterProduct
import com.solmenix.cxr.utils.TopUpMeterProductViewModel
import com.solmenix.cxr.utils.setVisibility

class DefaultHomeMetersViewHolder(
    itemView: View,
    private val listener: HomeMetersViewHolder.OnMeterClickListener?
) : RecyclerView.ViewHolder(itemView),
    HomeMetersViewHolder {

    override fun setMeters(meters: List<TopUpMeterProduct>?) {

        // A null or empty list hides the container but keeps its children for the next non-empty
        // bind.
        if (meters.isNullOrEmpty()) {
            itemView.findViewById<LinearLayout>(R.id.meters).visibility = View.GONE
        } else {
            itemView.findViewById<LinearLayout>(R.id.meters).visibility = LinearLayout.VISIBLE
            // Meter points
            while (itemView.findViewById<LinearLayout>(R.id.meters).childCount < meters.size) {
                itemView.findViewById<LinearLayout>(R.id.meters).addView(
                    LayoutInflater.from(
                        itemView.context
                    ).inflate(
                        R.layout.smart_meter_topup_layout,
                        itemView.findViewById<LinearLayout>(R.id.meters),
                        false
                    )
                )
            }
            // Removes from the end, so 4 children with 2 meters drops the last two and keeps the
            // first two.
            while (itemView.findViewById<LinearLayout>(R.id.meters).childCount > meters.size) {
                (itemView.findViewById<LinearLayout>(R.id.meters).children.lastOrNull())?.let {
                    itemView.findViewById<LinearLayout>(R.id.meters).removeView(it)
                }
            }

            // Filling meter point views
            meters.forEachIndexed { i, meterPoint ->

                val meterPointView = itemView.findViewById<LinearLayout>(R.id.meters)[i]
                val meterPointViewModel =
                    TopUpMeterProductViewModel(
                        meterPoint,
                        itemView.context
                    )

                meterPointView.findViewById<ImageView>(R.id.imageView).setImageResource(meterPointViewModel.icon())
                meterPointView.findViewById<TextView>(R.id.titleTextView).text = meterPointViewModel.name()
                meterPointView.findViewById<TextView>(R.id.amountTextView).text =
                    meterPointViewModel.lastTopUpAmount()
                // A missing date falls back to the skeleton string, so a reused view never keeps
                // the previous meter's date.
                meterPointViewModel.lastTopUpDate()?.let {
                    meterPointView.findViewById<TextView>(R.id.dateTextView).text = it
                } ?: run {
                    meterPointView.findViewById<TextView>(R.id.dateTextView).text =
                        itemView.context.getString(R.string.last_top_up_date_skeleton)
                }

                // Visibility follows meterPoint.isActive. The click listener is replaced on every
                // bind so that it refers to the current meter; with a null listener, clicks do
                // nothing.
                meterPointView.findViewById<Button>(R.id.topUpButton).setVisibility(meterPoint.isActive)
                meterPointView.findViewById<Button>(R.id.topUpButton).setOnClickListener {
                    listener?.clickedMeterPoint(
                        meterPoint
                    )
                }
            }
        }
    }
}
