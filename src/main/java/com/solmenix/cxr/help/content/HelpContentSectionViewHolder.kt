/*
 * Binds one help section into a RecyclerView row: a title, an optional header image loaded with
 * Glide, and one inflated row per subject. Each call to updateView clears and rebuilds the subject
 * rows. Each row's click is passed, with its subject, to the delegate given at construction.
 */
package com.solmenix.cxr.help.content

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.HelpSubject

class HelpContentSectionViewHolder(
    view: View,
    private val helpContentDelegate: HelpContentAdapter.HelpContentDelegate
) : RecyclerView.ViewHolder(view) {
    private val headerImageView: ImageView? = view.findViewById(com.solmenix.onlineaccount.R.id.headerImageView)
    private val headerTitleTextView: TextView? = view.findViewById(R.id.headerTitleTextView)
    private val subjectsHolder: LinearLayout? = view.findViewById(R.id.subjectsHolder)

    fun updateView(title: String, subjects: List<HelpSubject>?, imageUrl: String = "") {
        val context: Context = itemView.context
        val inflater = LayoutInflater.from(context)

        // An empty URL, which is the default, hides the header image instead of loading one.
        if (imageUrl.length > 0) {
            headerImageView?.let { imageView ->
                Glide.with(context)
                    .load(imageUrl)
                    .fitCenter()
                    .into(imageView)
                imageView.findViewById<ImageView>(R.id.headerImageView)
                    ?.setVisibility(View.VISIBLE)
            }
        } else {
            headerImageView?.setVisibility(View.GONE)
        }
        headerTitleTextView?.text = title
        // The holder is reused by RecyclerView, so rows from the previous binding must be removed
        // before new ones are appended. A null subject list leaves no rows.
        subjectsHolder?.removeAllViews()

        subjects?.forEachIndexed { _, subject ->
            val view = createSubjectRow(inflater, subject)
            view.setOnClickListener { helpContentDelegate.onSubjectClicked(subject) }
            subjectsHolder?.addView(view)
        }
    }

    private fun createSubjectRow(inflater: LayoutInflater, subject: HelpSubject): View {
        // The row is inflated against subjectsHolder with attachToRoot false. It gets that
        // parent's layout params, but updateView does the adding.
        val view: View =
            inflater.inflate(R.layout.item_help_content_section_option, subjectsHolder, false)

        val subjectTextView: TextView? = view.findViewById(R.id.subjectTextView)
        subjectTextView?.text = subject.name

        return view
    }
}
