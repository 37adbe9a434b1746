/*
 * Describes one meter register, with its digit layout, rate name and read history, and can be
 * carried through Moshi JSON, Parcel or Java serialization.
 */
package com.solmenix.cxr.network.model

import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlinx.android.parcel.Parcelize
import java.io.Serializable

@Parcelize
@JsonClass(generateAdapter = true)
data class MeterRegister(
    @Json(name = "industryId")
    val industryId: String?,
    @Json(name = "digits")
    val digits: Int,
    @Json(name = "decimalPlaces")
    val decimalPlaces: Int,
    @Json(name = "rateName")
    val rateName: String?,
    @Json(name = "reads")
    val reads: List<MeterRegisterRead>?
) : Parcelable, Serializable {
    /**
     * The first entry of reads, or null when the list is null or empty.
     */
    val previousRead: MeterRegisterRead?
    get() {
        return reads?.getOrNull(0)
    }

    /**
     * Returns industryId unchanged.
     */
    val registerIndustryId: String?
    get() {
        return this.industryId
    }

    companion object {
        const val DefaultMaxReadingValueLength = 8
    }
}
