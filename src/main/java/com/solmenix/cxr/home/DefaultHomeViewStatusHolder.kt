/*
 * Renders an optional status card with a title, a message and an optional link button, and sends
 * the button's link to a delegate when it is tapped. A null card hides the card view, and every
 * non-null bind resets the visibility of the message and the button, so a recycled holder keeps
 * nothing from its earlier card.
 */
package com.solmenix.cxr.home

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R
import com.solmenix.cxr.business.model.StatusCard
import com.google.android.material.card.MaterialCardView

import kotlinx.android.extensions.LayoutContainer

class DefaultHomeViewStatusHolder(override val containerView: View, private val delegate: HomeViewStatusHolderDelegate) : RecyclerView.ViewHolder(containerView), HomeViewStatusHolder, LayoutContainer {

    override fun setCard(card: StatusCard?) {
        if (card != null) {
            containerView.findViewById<MaterialCardView>(R.id.cardView).visibility = View.VISIBLE
            containerView.findViewById<TextView>(R.id.statusTitleTextView).text = card.title
            containerView.findViewById<TextView>(R.id.statusMessageTextView).text = card.message
            // An empty message is removed from the layout, not left as a blank line under the
            // title.
            containerView.findViewById<TextView>(R.id.statusMessageTextView).visibility = if (card.message.isEmpty()) View.GONE else View.VISIBLE

            if (card.hasButton()) {
                containerView.findViewById<Button>(R.id.statusButton).text = card.buttonTitle

                // The listener is set again on every bind and captures the current card, so a tap
                // reports that card's link, not one from an earlier bind.
                containerView.findViewById<Button>(R.id.statusButton).setOnClickListener {
                    // If buttonLink is null, the tap does nothing and the delegate is not called.
                    card.buttonLink?.let {
                        delegate.statusButtonClicked(it)
                    }
                }

                containerView.findViewById<Button>(R.id.statusButton).visibility = View.VISIBLE
            } else {
                containerView.findViewById<Button>(R.id.statusButton).visibility = View.GONE
            }
        } else {
            containerView.findViewById<MaterialCardView>(R.id.cardView).visibility = View.GONE
        }
    }
}
