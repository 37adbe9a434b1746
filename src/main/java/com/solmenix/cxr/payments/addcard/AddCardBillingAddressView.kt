/*
 * Shows a billing address as one line of text in an inflated layout, filled when built and
 * refreshable through update.
 */
package com.solmenix.cxr.payments.addcard

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.BillingAddress

class AddCardBillingAddressView(context: Context, address: BillingAddress) :
    LinearLayout(context) {
    private val addressTextView: TextView
    init {
        View.inflate(context, R.layout.add_card_billing_address, this)
        addressTextView = findViewById(com.solmenix.onlineaccount.R.id.accountBillingAddressValue)

        // Fills the text at construction, so callers need not call update first.
        update(address)
    }

    fun update(address: BillingAddress) {
        addressTextView.text = address.getFullAddress()
    }
}
