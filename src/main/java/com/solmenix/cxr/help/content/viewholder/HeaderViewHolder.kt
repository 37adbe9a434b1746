/*
 * Holds a row's single TextView, found once at creation, and sets the header title on it at each
 * bind.
 */
package com.solmenix.cxr.help.content.viewholder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.onlineaccount.R

class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val textView: TextView

    init {
        textView = itemView.findViewById(R.id.textView)
    }

    fun updateTitle(title: String) {
        textView.text = title
    }
}
