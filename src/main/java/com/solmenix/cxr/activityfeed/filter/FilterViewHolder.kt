/*
 * Binds one feed filter row: the label comes from the filter's string resource, the checkbox
 * mirrors its selection, and a divider image is hidden for a fixed set of filters.
 */
package com.solmenix.cxr.activityfeed.filter

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R
import com.solmenix.cxr.utils.setVisibility

class FilterViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    /**
     * The divider is hidden only for the filters listed below. It is shown for every other
     * filter.
     */
    fun update(filter: FeedFilter) {
        itemView.findViewById<TextView>(R.id.filterLabel).apply {
            text = itemView.context.getString(filter.label)
        }
        itemView.findViewById<CheckBox>(R.id.filterCheckbox).apply {
            isChecked = filter.isSelected
        }
        // The list is rebuilt on every call and matched by equality, so TOP_UPS hides the divider
        // and PAYMENTS shows it.
        if (filter in listOf(FeedFilter.METER_READS, FeedFilter.TU_GAS, FeedFilter.MR_GAS, FeedFilter.TOP_UPS, FeedFilter.OTHER)) {
            itemView.findViewById<ImageView>(R.id.divider).apply {
                setVisibility(false)
            }
        } else {
            itemView.findViewById<ImageView>(R.id.divider).apply {
                setVisibility(true)
            }
        }
    }

}
