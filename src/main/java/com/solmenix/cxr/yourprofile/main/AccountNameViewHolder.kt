/*
 * Binds the account holder name row: it ignores which item is bound, always asks the listener for
 * the ACCOUNT_NAME value, and sends taps on the help view to the listener.
 */
package com.solmenix.cxr.yourprofile.main

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R

class AccountNameViewHolder(private val view: View, private val listener: YourProfileListener) :
    RecyclerView.ViewHolder(view) {

    fun updateView() {
        view.findViewById<TextView>(R.id.accountHolderNameTextView).text =
            listener.getItemValueText(YourProfileSectionItem.ACCOUNT_NAME)
        view.findViewById<TextView>(R.id.accountHolderNameHelpImageView)
            ?.setOnClickListener {
                listener.accountNameHelpClicked()
            }
    }
}
