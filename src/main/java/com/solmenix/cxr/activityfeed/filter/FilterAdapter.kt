/*
 * Shows a list of FeedFilter values in a RecyclerView, with one checkbox row for each filter and a
 * gas, electricity or plain section layout chosen for each row. A checkbox click writes the new
 * state straight into that filter's isSelected flag. It then tells the listener that something
 * changed. For meter-read or top-up headers and their fuel sub-rows, it also says which kind of
 * row was clicked, so the listener can keep headers and sub-rows in step.
 */
package com.solmenix.cxr.activityfeed.filter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R

class FilterAdapter(val listener: FilterAdapterListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val sectionFilterLayout: Int = R.layout.item_filter_section
    private val gasFilterLayout: Int = R.layout.item_filter_gas_section
    private val elecFilterLayout: Int = R.layout.item_filter_elec_section

    /**
     * Replacing the list triggers a full rebind, but changing the flags inside the same list does
     * not, so callers that do that must call notifyDataSetChanged themselves.
     */
    var filters: List<FeedFilter> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * The returned layout resource id doubles as the view type, and onCreateViewHolder inflates it
     * directly.
     */
    override fun getItemViewType(position: Int): Int {
        return when (filters[position]){
            FeedFilter.TU_GAS,FeedFilter.MR_GAS -> gasFilterLayout
            FeedFilter.TU_ELEC,FeedFilter.MR_ELECTRICITY -> elecFilterLayout
            else -> sectionFilterLayout
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return FilterViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(viewType, parent, false)
        )
    }

    override fun getItemCount() = filters.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemViewHolder = holder as FilterViewHolder

        itemViewHolder.update(filters[position])

        // A fresh click listener is set on every bind, replacing the one left from the row's
        // previous position. The position captured here is used to look up the filter at click
        // time.
        itemViewHolder.itemView.findViewById<CheckBox>(R.id.filterCheckbox)
            .setOnClickListener {
                val checkbox = it as CheckBox
                val filter = filters[position]
                filter.isSelected = checkbox.isChecked
                listener.setChanged()
                // Headers pass their new state so the listener can cascade it to the sub-rows.
                // Fuel sub-rows only signal, leaving the listener to work out the header state.
                when (filter) {
                    FeedFilter.TOP_UPS-> listener.sectionHeaderSelected(checkbox.isChecked)
                    FeedFilter.METER_READS-> listener.sectionHeaderSelected(checkbox.isChecked)
                    FeedFilter.MR_ELECTRICITY-> listener.subSectionSelected()
                    FeedFilter.TU_ELEC-> listener.subSectionSelected()
                    FeedFilter.TU_GAS-> listener.subSectionSelected()
                    FeedFilter.MR_GAS-> listener.subSectionSelected()
                    else -> {}
                }
            }

    }

    interface FilterAdapterListener {
        fun setChanged()
        fun sectionHeaderSelected(isSelected: Boolean)
        fun subSectionSelected()
    }
}
