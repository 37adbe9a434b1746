/*
 * Binds the home list's greeting row: setGreeting writes the text, null included, into the
 * greeting TextView, and help-button clicks, wired once in init, are forwarded to the delegate.
 */
package com.solmenix.cxr.home

import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R

import kotlinx.android.extensions.LayoutContainer

class DefaultHomeGreetingHolder(override val containerView: View, private val delegate: HomeGreetingHolderDelegate) :
        RecyclerView.ViewHolder(containerView), HomeGreetingHolder,
        LayoutContainer {

    init {
        containerView.findViewById<ImageButton>(R.id.greetingHelpButton).setOnClickListener {
            delegate.greetingHelpButtonClicked()
        }
    }

    override fun setGreeting(greeting: String?) {
        containerView.findViewById<TextView>(R.id.greetingTextView).text = greeting
    }
}
