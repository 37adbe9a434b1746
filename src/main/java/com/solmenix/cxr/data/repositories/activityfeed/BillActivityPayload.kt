/*
 * Holds a bill's details as an ActivityItem payload; both period dates may be null, and
 * Serializable permits Java serialization of it.
 */
package com.solmenix.cxr.data.repositories.activityfeed

import com.squareup.moshi.JsonClass
import java.io.Serializable
import java.util.Date

@JsonClass(generateAdapter = true)
data class BillActivityPayload(
    val date: Date,
    val isFinal: Boolean,
    val isRevised: Boolean,
    val grossAmount: Double,
    val displayNumber: String,
    val periodFrom: Date?,
    val periodTo: Date?,
) : ActivityPayload, Serializable
