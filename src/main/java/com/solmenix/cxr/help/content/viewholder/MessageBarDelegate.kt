/*
 * Callback for a tap on the message bar's send button.
 */
package com.solmenix.cxr.help.content.viewholder

interface MessageBarDelegate {
    fun onSendMessageClicked()
}
