/*
 * Styles one onboarding button from the theme style carried by its button type and sets its label,
 * then reports clicks with that type to the delegate interface declared here.
 */
package com.solmenix.cxr.activityfeed.onboarding

import android.view.View
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R

class ActivityFeedOnboardingButtonViewHolder(
    view: View,
    private val delegate: ButtonHandlerDelegate
): RecyclerView.ViewHolder(view) {

    fun configure(type: ActivityFeedOnboardingFragment.ButtonType) {
        // Index 0 is the text colour, index 1 the background of the button style
        val typed = itemView.context.theme.obtainStyledAttributes(type.style, intArrayOf(android.R.attr.textColor, android.R.attr.background))
        // Each lookup uses ?., so a layout without R.id.button leaves the holder unchanged instead
        // of throwing.
        itemView.findViewById<Button>(R.id.button)?.apply {
            this.text = itemView.context.getString(type.textResId)
        }
        itemView.findViewById<Button>(R.id.button)?.apply {
            setTextColor(typed.getColor(0, 0))
        }
        itemView.findViewById<Button>(R.id.button)?.apply {
            background = typed.getDrawable(1)
        }
        // Recycled only after both attributes are read, because reading a TypedArray after recycle
        // is not allowed.
        typed.recycle()
        itemView.findViewById<Button>(R.id.button)?.apply {
            setOnClickListener { delegate.onClick(type) }
        }
    }

    interface ButtonHandlerDelegate {
        fun onClick(type: ActivityFeedOnboardingFragment.ButtonType)
    }
}
