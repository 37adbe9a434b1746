/*
 * Lists the tab bar entries, each carrying a title string resource, an icon drawable and a banner
 * flag; only TOP_UP and MORE set allowAccountClosedBanner to false.
 */
package com.solmenix.cxr.main

import com.solmenix.cxr.R

enum class TabBarItemType(val titleResourceId: Int, val iconDrawableId: Int, val allowAccountClosedBanner: Boolean) {
    HOME(R.string.home, R.drawable.tabicon_home, true),
    BILLS(R.string.bills, R.drawable.tabicon_history, true),
    ACTIVITY_FEED(R.string.activity_feed, R.drawable.ic_tabicon_activity, true),
    METER_READ(R.string.enter_reading, R.drawable.tabicon_takemr, true),
    PAY_BILL(R.string.pay_bill, R.drawable.tabicon_pay, true),
    TOP_UP(R.string.top_up, R.drawable.tabicon_topup, false),
    MORE(R.string.more, R.drawable.tabicon_more, false)
}
