/*
 * Fills a fixed informational header for closed accounts once, when the holder is built. The
 * contact number string is formatted into the message template, and that number is then shown in
 * bold within the message.
 */
package com.solmenix.cxr.accounts

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.utils.boldenSubstring

class ClosedAccountHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    init {
        val closedAccountInfo = view.findViewById<TextView>(R.id.closedAccountInfo)

        val phoneNumber = view.context.getString(R.string.AccountContactNumber)
        val message = view.context.getString(R.string.closed_account_informative)
            .format(phoneNumber)
        closedAccountInfo.text = message
        closedAccountInfo.boldenSubstring(phoneNumber)
    }
}
