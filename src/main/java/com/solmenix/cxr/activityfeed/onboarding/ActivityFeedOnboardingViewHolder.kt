/*
 * Binds one onboarding page to an item view and, before every draw, rescales its preview image and
 * checks whether the text still fits. setPage stores the page and fills the image and three text
 * views. The pre-draw listener registered at construction then reads that stored page to choose
 * where the image sits, using the centre until a page is set.
 */
package com.solmenix.cxr.activityfeed.onboarding

import android.graphics.Matrix
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R

class ActivityFeedOnboardingViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Read by the pre-draw listener; null until setPage is first called.
     */
    private var currentPage: ActivityFeedOnboardingFragment.Page? = null

    init {
        itemView.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                // Runs on each pre-draw pass, so the sizes read reflect the latest layout;
                // returning true lets the draw go ahead.
                override fun onPreDraw(): Boolean {
                    val imagePosition = currentPage?.imagePosition
                        ?: ActivityFeedOnboardingFragment.ImagePosition.CENTER
                    setScale(imagePosition)
                    setTextSpacing()
                    return true
                }
            }
        )
    }

    fun setPage(page: ActivityFeedOnboardingFragment.Page) {
        currentPage = page
        itemView.findViewById<ImageView>(R.id.previewImage)?.setImageResource(page.imageResId)
        itemView.findViewById<TextView>(R.id.captionTextView)?.text =
            itemView.context.getString(page.captionResId)
        itemView.findViewById<TextView>(R.id.titleTextView)?.text =
            itemView.context.getString(page.titleResId)
        // getText keeps any styling in the message resource, unlike the getString calls used for
        // caption and title.
        itemView.findViewById<TextView>(R.id.messageTextView)?.text =
            itemView.context.getText(page.messageResId)
    }

    // Scales the image to the width of the view and places it at the top,
    // in the middle or at the bottom of the view.
    private fun setScale(position: ActivityFeedOnboardingFragment.ImagePosition) {
        itemView.findViewById<ImageView>(R.id.previewImage)?.let {
            val matrix = Matrix()
            // For a 1080 px wide view and a 540 x 400 drawable, factor is 2 and the scaled height
            // is 800; in a 1000 px tall view, CENTER shifts down 100 and BOTTOM 200.
            val factor = it.width.toFloat() / it.drawable.intrinsicWidth
            val height = factor * it.drawable.intrinsicHeight
            val translate = when (position) {
                ActivityFeedOnboardingFragment.ImagePosition.TOP -> 0f
                ActivityFeedOnboardingFragment.ImagePosition.CENTER -> ((it.height - height) / 2f)
                ActivityFeedOnboardingFragment.ImagePosition.BOTTOM -> (it.height - height)
            }
            matrix.setScale(factor, factor)
            matrix.postTranslate(0f, translate)
            // The matrix only takes effect with the MATRIX scale type.
            it.scaleType = ImageView.ScaleType.MATRIX
            it.imageMatrix = matrix
        }
    }

    // When the text layout and the image together are taller than the item,
    // the line spacing of the message is reset to the default.
    private fun setTextSpacing() {
        val layoutHeight = itemView.findViewById<ConstraintLayout>(R.id.onboardingTextLayout)?.height ?: 0
        val imageHeight = itemView.findViewById<ImageView>(R.id.previewImage)?.height ?: 0
        if (layoutHeight + imageHeight > itemView.height) {
            itemView.findViewById<TextView>(R.id.messageTextView)?.setLineSpacing(0f, 1f)
        }
    }
}
