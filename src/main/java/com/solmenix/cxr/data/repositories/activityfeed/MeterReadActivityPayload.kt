/*
 * Holds a meter-read activity, made of an id and a list of accepted readings, as a Serializable
 * ActivityPayload with a Moshi adapter requested through @JsonClass. The fuelType is set only
 * through the secondary constructor or by assignment afterwards.
 */
package com.solmenix.cxr.data.repositories.activityfeed

import com.solmenix.cxr.meterread.FuelType
import com.squareup.moshi.JsonClass
import java.io.Serializable
import java.util.Date

@JsonClass(generateAdapter = true)
data class MeterReadActivityPayload(
        val id: String,
        val readValues: List<MetersAccepted>
) : ActivityPayload, Serializable {
    /**
     * rateName is the only mutable property of a reading.
     */
    data class MetersAccepted(
            val date: Date,
            val value: Float,
            val source: String?,
            val quality: String?,
            var rateName: String?,
            val meterIndustryId: String,
            val industryId: String
    ) : Serializable

    /**
     * fuelType is declared outside the primary constructor, so equals, hashCode, toString and copy
     * ignore it, and a copy starts with null.
     */
    var fuelType: FuelType? = null

    constructor(id: String, readValues: List<MetersAccepted>, fuelType: FuelType) : this(
            id = id,
            readValues = readValues,
    ) {
        // The primary constructor runs first, and fuelType is assigned afterwards.
        this.fuelType = fuelType
    }
}
