/*
 * Holds a row's single TextView, found once at creation, and sets the subject text on it at each
 * bind.
 */
package com.solmenix.cxr.help.content.viewholder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.onlineaccount.R

class SubjectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val textView: TextView

    init {
        textView = itemView.findViewById(R.id.textView)
    }

    fun updateText(text: String) {
        textView.text = text
    }
}
