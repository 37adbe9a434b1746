/*
 * Spinner adapter that puts a hint at position 0 and the addresses' summary lines after it, so row
 * p shows addresses[p - 1].
 */
package com.solmenix.cxr.payments.addcard

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.solmenix.cxr.network.model.Address

class AddressesDropDownListAdapter(
    val hint: String,
    val addresses: List<Address>,
    context: Context
) : ArrayAdapter<String>(
    context,
    android.R.layout.simple_spinner_dropdown_item,
    addresses.mapNotNull { it.summaryLine }
) {
    override fun getCount(): Int {
        // One extra row for the hint: with three addresses the count is 4.
        return addresses.size + 1
    }

    // Grey out the first item from Spinner
    // First item will be used for hint
    override fun getDropDownView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val view = super.getDropDownView(position, convertView, parent) as TextView
        if (position == 0) {
            view.setTextColor(Color.GRAY)
        } else {
            view.setTextColor(Color.BLACK)
        }
        return view
    }

    override fun getItem(position: Int): String? {
        return if (position == 0) {
            hint
        } else {
            // Shifted by one past the hint, so position 1 returns the first address's summary
            // line.
            addresses[position - 1].summaryLine
        }
    }

    // Disables the hint row so it cannot be picked as an address.
    override fun isEnabled(position: Int): Boolean {
        return position > 0
    }

}
