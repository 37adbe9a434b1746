/*
 * Binds one saved payment card to a recycled row: brand icon, last four digits, expiry, a remove
 * button shown only in edit mode, and an expired label styled by the card's state. Because rows
 * are reused, update must reset every styling that the other branch sets.
 */
package com.solmenix.cxr.payments

import android.animation.LayoutTransition
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.business.model.SavedPaymentMethod
import com.solmenix.cxr.utils.boldenSubstring
import kotlinx.android.extensions.LayoutContainer

class PaymentCardViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView),LayoutContainer {

    /**
     * This is captured at construction, before any update has recoloured the label, so a recycled
     * row can restore the original colours after showing an expired card.
     */
    private val defaultExpiredTextColors = containerView.findViewById<TextView>(R.id.expiredText).textColors

    fun update(paymentCard: SavedPaymentMethod, isInEditMode: Boolean) {
        itemView.findViewById<ImageView>(R.id.iconView).setImageResource(paymentCard.brandIcon())
        itemView.findViewById<AppCompatTextView>(R.id.last4DigitsTextView).text = paymentCard.last4Digits()
        itemView.findViewById<AppCompatTextView>(R.id.expiryDateTextView).text = paymentCard.formattedExpiryDate()
        itemView.findViewById<ImageView>(R.id.removeButton).visibility = if (isInEditMode) View.VISIBLE else View.GONE

        // An expired card gets the error colour and a bold span over the label's whole current
        // text.
        if(paymentCard.isExpired()) {
            itemView.findViewById<TextView>(R.id.expiredText).setTextColor(ContextCompat.getColor(itemView.context, R.color.errorText))
            itemView.findViewById<TextView>(R.id.expiredText).boldenSubstring(itemView.findViewById<TextView>(R.id.expiredText).text.toString())
        } else {
            val expiredText = itemView.findViewById<TextView>(R.id.expiredText)
            expiredText.setTextColor(defaultExpiredTextColors)
            // Reassigning the plain string form removes any bold span left by an earlier expired
            // binding of this recycled row.
            expiredText.text = expiredText.text.toString()
        }

        // The layout transition animates the row when its size changes, such as when the remove
        // button appears, but only if the row is a LinearLayout that already has a
        // LayoutTransition; otherwise both safe calls skip it.
        val ll = (itemView as? LinearLayout)
        ll?.layoutTransition?.enableTransitionType(LayoutTransition.CHANGING)
    }
}
