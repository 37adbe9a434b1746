/*
 * A SUPPLY_ADDED chatbox holding one view with the supply-started text.
 */
package com.solmenix.cxr.utils

import android.content.Context
import com.solmenix.cxr.R

class WelcomeBox(context: Context) : SolmenixChatbox(context, SolmenixChatbox.ChatboxItemType.SUPPLY_ADDED) {
    init {
        addViews(
            createView(R.string.supply_started)
        )
    }
}
