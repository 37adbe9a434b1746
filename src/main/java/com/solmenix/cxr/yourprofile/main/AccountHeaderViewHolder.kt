/*
 * Shows a section title row, taking its text from the item's label resource, which must be a real
 * resource id.
 */
package com.solmenix.cxr.yourprofile.main

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R

class AccountHeaderViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    fun updateView(item: YourProfileSectionItem) {
        view.findViewById<TextView>(R.id.titleTextView).text =
            view.context.getText(item.labelResId)
    }
}
