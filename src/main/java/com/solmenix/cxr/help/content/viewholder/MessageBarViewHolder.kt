/*
 * Binds the message bar row. The send button's listener is set once at creation and reports each
 * tap to the delegate, so nothing changes per bind.
 */
package com.solmenix.cxr.help.content.viewholder

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R

class MessageBarViewHolder(
    itemView: View,
    private val delegate: MessageBarDelegate
) : RecyclerView.ViewHolder(itemView) {
    val sendMessage: Button = itemView.findViewById(R.id.sendMessageButton)

    init {
        sendMessage.setOnClickListener { delegate.onSendMessageClicked() }
    }
}
