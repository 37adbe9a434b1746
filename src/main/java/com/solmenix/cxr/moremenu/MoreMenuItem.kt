/*
 * Lists the fixed menu entries, each pairing a drawable resource for its icon with a string
 * resource for its label. The view model uses values() in declaration order, so this order is the
 * order shown on screen.
 */
package com.solmenix.cxr.moremenu

import com.solmenix.cxr.R

enum class MoreMenuItem(val iconResId: Int, val labelResId: Int) {
    SPREAD_THE_WORD(R.drawable.ic_more_stw, R.string.spread_the_word),
    ABOUT_DIRECT_DEBIT(R.drawable.ic_more_dd, R.string.more_about_direct_debit),
    ABOUT_SMART_METERS(R.drawable.ic_more_gosmart, R.string.more_about_smart_meters),
    HELP(R.drawable.ic_more_help, R.string.help),
    YOUR_PROFILE(R.drawable.ic_more_yourprofile, R.string.more_your_profile),
    SETTINGS(R.drawable.ic_settings_document, R.string.legal_stuff),
    LOGOUT(R.drawable.ic_more_logout, R.string.log_out)
}
