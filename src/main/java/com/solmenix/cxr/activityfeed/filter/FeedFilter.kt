/*
 * Defines the activity feed filter options, each with a string resource label, a request value and
 * a selection flag that starts true.
 */
package com.solmenix.cxr.activityfeed.filter

import com.solmenix.cxr.R

enum class FeedFilter(
    val label: Int,
    val parameterValue: String,
    var isSelected: Boolean = true
) {
    BILL(R.string.bills, "bills"),
    METER_READS(R.string.meter_readings, "meter-reads"),
    MR_GAS(R.string.gas,"gas"),
    MR_ELECTRICITY(R.string.electricity,"electricity"),
    TOP_UPS(R.string.activity_top_ups, "payments"),
    TU_GAS(R.string.gas_top_ups,"gas"),
    TU_ELEC(R.string.electricity_top_ups,"electricity"),
    PAYMENTS(R.string.payments_transactions, "payments"),
    REFUNDS(R.string.refunds, "payments"),
    OTHER(R.string.other, "supply-changes")
}
