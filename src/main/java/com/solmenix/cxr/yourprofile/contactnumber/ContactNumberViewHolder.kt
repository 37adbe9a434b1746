/*
 * Binds one contact number row: a pair of number type and number fills the type label and the
 * number text, and the edit button sends taps to a callback the caller supplies.
 */
package com.solmenix.cxr.yourprofile.contactnumber

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.NumberType
import kotlin.Pair
import kotlinx.android.extensions.LayoutContainer

class ContactNumberViewHolder(override val containerView: View) :
    RecyclerView.ViewHolder(containerView), LayoutContainer {
    fun setNumber(number: Pair<NumberType, String>) {
        containerView.findViewById<TextView>(R.id.phoneTypeTextView).text =
            containerView.context.getString(number.first.resId).toUpperCase()
        containerView.findViewById<TextView>(R.id.phoneNumberTextView).text = number.second
    }

    fun setOnClickListener(listener: () -> Unit) {
        containerView.findViewById<ImageButton>(R.id.editButton).setOnClickListener {
            listener.invoke()
        }
    }
}
