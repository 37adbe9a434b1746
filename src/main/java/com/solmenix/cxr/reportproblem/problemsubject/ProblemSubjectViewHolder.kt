/*
 * Holds one subject row: create writes the subject text into the row's TextView and makes a tap on
 * the whole row report that subject to the delegate.
 */
package com.solmenix.cxr.reportproblem.problemsubject

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solmenix.onlineaccount.R

class ProblemSubjectViewHolder(
        view: View,
        private val delegate : SelectedSubjectDelegate
) :  RecyclerView.ViewHolder(view) {

    private val subjectTextView : TextView = view.findViewById<TextView>(R.id.textView)

    fun create(item : String) {
        subjectTextView.text = item
        itemView.setOnClickListener {
            delegate.contentClicked(item)
        }
    }
}
