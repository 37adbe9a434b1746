/*
 * Lists the four feed item kinds, each paired with a dotted event key string held in key.
 */
package com.solmenix.cxr.data.repositories.activityfeed

enum class ActivityItemType(val key: String) {
    PAYMENT(key = "uk.co.solmenix.payments.payment.updated"),
    METER_READ(key = "uk.co.solmenix.meters.reads.accepted"),
    BILL(key = "uk.co.solmenix.paperless.bill.accepted"),
    SUPPLY(key = "uk.co.solmenix.junifer.supply.started"),
}
