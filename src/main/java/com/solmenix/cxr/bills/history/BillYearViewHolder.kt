/*
 * Holds a year header row of the bills list and writes the given year string into its text view.
 */
package com.solmenix.cxr.bills.history

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R

import kotlinx.android.extensions.LayoutContainer

class BillYearViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
    fun updateView(year: String) {
        containerView.findViewById<TextView>(R.id.yearTextView).text = year
    }
}
