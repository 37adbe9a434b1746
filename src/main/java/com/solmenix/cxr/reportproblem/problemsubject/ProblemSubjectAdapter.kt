/*
 * Shows a list of problem subjects under a single title header in a RecyclerView and reports the
 * chosen subject to a ProblemSubjectDelegate. Each item's view type is the layout resource ID
 * itself, so onCreateViewHolder inflates it directly and picks the holder from the same value.
 * Subject rows call back through this adapter as a SelectedSubjectDelegate, which forwards to the
 * fragment's delegate.
 */
package com.solmenix.cxr.reportproblem.problemsubject

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R
import com.solmenix.cxr.help.content.viewholder.HeaderViewHolder

class ProblemSubjectAdapter(
        var content: Array<String>,
        val title: String,
        private val problemSubjectDelegate: ProblemSubjectDelegate
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SelectedSubjectDelegate {

    // The header comes first, followed by one row per subject
    private val listItem =
            listOf<Any>(Header(title)) + content

    override fun getItemViewType(position: Int): Int = when (listItem[position]) {
        is Header -> Companion.HEADER
        else -> Companion.SUBJECTS
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(viewType, parent, false)

        return when (viewType) {
            Companion.HEADER -> HeaderViewHolder(view)
            else -> ProblemSubjectViewHolder(view, this)
        }
    }

    override fun getItemCount() = listItem.size

    private fun getItemAtPosition(position: Int): Any = listItem[position]
            ?: throw IllegalStateException("Unexpected type in listItems")

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.updateTitle(title)
            is ProblemSubjectViewHolder -> {
                val item = getItemAtPosition(position) as String
                holder.create(item)
                // Replaces the listener that create just set; both routes end in
                // problemSubjectDelegate.contentClicked with the same item.
                holder.itemView.setOnClickListener {
                    problemSubjectDelegate.contentClicked(item)
                }
            }
            else -> throw IllegalStateException("Unknown view holder used in the adapter")
        }
    }

    override fun contentClicked(item: String) {
        problemSubjectDelegate.contentClicked(item)
    }

    interface ProblemSubjectDelegate {
        fun contentClicked(subjectItem: String)
    }

    private data class Header(val title: String)

    companion object {
        @LayoutRes
        const val HEADER = R.layout.item_help_content_header
        @LayoutRes
        const val SUBJECTS = R.layout.item_help_content_subject
    }
}
