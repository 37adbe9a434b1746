/*
 * Shows a titled value and an optional action button in a RecyclerView row, forwarding button taps
 * to a delegate. Labels come from string resource ids through setLabels, while setInfo sets the
 * value and decides what is visible.
 */
package com.solmenix.cxr.home

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R

import kotlinx.android.extensions.LayoutContainer

class DefaultHomeViewInfoHolder(override val containerView: View, private val delegate: HomeViewInfoHolderDelegate) : RecyclerView.ViewHolder(containerView), HomeViewInfoHolder, LayoutContainer {

    init {
        containerView.findViewById<Button>(R.id.button).setOnClickListener {
            delegate.infoHolderButtonClicked()
        }
    }

    /**
     * Each id is resolved through the view's own context, so the text follows that context's
     * locale and configuration.
     */
    override fun setLabels(titleResId: Int, buttonResId: Int) {
        containerView.findViewById<TextView>(R.id.labelTextView).text = containerView.findViewById<TextView>(R.id.labelTextView).context.getString(titleResId)
        containerView.findViewById<Button>(R.id.button).text = containerView.findViewById<Button>(R.id.button).context.getString(buttonResId)
    }

    override fun setInfo(infoText: String?, showButton: Boolean) {
        // A null infoText hides the whole value container instead of showing an empty label.
        if (infoText != null) {
            containerView.findViewById<ConstraintLayout>(R.id.container).visibility = View.VISIBLE
            containerView.findViewById<TextView>(R.id.valueTextView).text = infoText
        } else {
            containerView.findViewById<ConstraintLayout>(R.id.container).visibility = View.GONE
        }

        // Button visibility depends only on showButton, so the button can still show while the
        // value container is hidden.
        containerView.findViewById<Button>(R.id.button).visibility = if (showButton) View.VISIBLE else View.GONE
    }
}
