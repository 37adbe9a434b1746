/*
 * Binds a read-only row, with the label taken from the item's resource and the value from the
 * listener.
 */
package com.solmenix.cxr.yourprofile.main

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R

class AccountNumberViewHolder(private val view: View, private val listener: YourProfileListener) :
    RecyclerView.ViewHolder(view) {

    fun updateView(item: YourProfileSectionItem) {
        view.findViewById<TextView>(R.id.accountInfoLabel).text =
            view.context.getText(item.labelResId)
        view.findViewById<TextView>(R.id.accountInfoValue).text = listener.getItemValueText(item)
        // The SUPPLY_ADDRESS row hides its divider; INVISIBLE keeps the space the divider takes
        // up.
        if (item == YourProfileSectionItem.SUPPLY_ADDRESS) {
            view.findViewById<ImageView>(R.id.divider).visibility = View.INVISIBLE
        }
    }
}
