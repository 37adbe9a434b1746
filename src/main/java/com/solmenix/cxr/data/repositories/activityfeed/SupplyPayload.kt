/*
 * Activity payload holding an optional billing entity name for Moshi JSON.
 */
package com.solmenix.cxr.data.repositories.activityfeed

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupplyPayload(val billingEntity: String?) : ActivityPayload
