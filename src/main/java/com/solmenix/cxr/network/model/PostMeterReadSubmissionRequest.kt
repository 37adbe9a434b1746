/*
 * Request body for submitting meter readings. Its factory turns a meter, one float reading per
 * register and a date into the fields sent over the network.
 */
package com.solmenix.cxr.network.model

import com.solmenix.cxr.meterread.DetailedMeter
import com.solmenix.cxr.utils.NetworkDateFormatter
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class PostMeterReadSubmissionRequest(
    @Json(name = "source")
    val source: String?,
    @Json(name = "submissionClient")
    val submissionClient: String,
    @Json(name = "date")
    val date: String?,
    @Json(name = "reads")
    val reads: List<PostRead>?
) {

    companion object {

        fun from(
            detailedMeter: DetailedMeter,
            registerReadings: FloatArray,
            date: Date,
            overrideReasons: List<OverrideReason>? = null
        ): PostMeterReadSubmissionRequest {
            // The date goes out as a string produced by the shared network formatter.
            val dateString = NetworkDateFormatter.networkDateFormatter.format(date)
            return PostMeterReadSubmissionRequest(
                "Customer",
                submissionClient = "App - Android",
                dateString,
                registerReadings.mapIndexed { index, read ->
                    PostRead(
                        detailedMeter.industryId,
                        detailedMeter.registers?.get(index)?.industryId,
                        read.toLong(),
                        overrideReasons
                    )
                }
            )
        }
    }
}
