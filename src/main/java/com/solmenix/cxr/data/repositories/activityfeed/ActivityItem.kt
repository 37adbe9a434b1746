/*
 * Holds one feed entry, with its type, time, customer and account ids, and a payload typed only by
 * the ActivityPayload interface.
 */
package com.solmenix.cxr.data.repositories.activityfeed

import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class ActivityItem(
    val id: String,
    val activityType: ActivityItemType,
    val activityTime: Date,
    val customerId: String,
    val accountId: String,
    val payload: ActivityPayload
)
