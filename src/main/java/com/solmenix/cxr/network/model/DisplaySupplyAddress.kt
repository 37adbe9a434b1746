/*
 * Holds a supply address read from JSON, parcelable for passing between Android components, and
 * joins its lines for display.
 */
package com.solmenix.cxr.network.model

import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlinx.android.parcel.Parcelize

@JsonClass(generateAdapter = true)
@Parcelize
data class DisplaySupplyAddress(
    @Json(name = "address1")
    val address1: String?,
    @Json(name = "address2")
    val address2: String?,
    @Json(name = "address3")
    val address3: String?,
    @Json(name = "address4")
    val address4: String?,
    @Json(name = "address5")
    val address5: String?,
    @Json(name = "postcode")
    val postcode: String?,
    @Json(name = "propertyType")
    val propertyType: String?,
    @Json(name = "billingEnginePropertyId")
    val billingEnginePropertyId: Int?

): Parcelable {

    val singleLineAddress: String
        get() {
            val lines = arrayOf(
                address1,
                address2,
                address3,
                address4,
                address5,
                postcode
            )
            // Null lines are dropped but empty strings are kept, so address1 "A", address2 null
            // and postcode "P" give "A, P"; propertyType and billingEnginePropertyId are never
            // included.
            return lines.filterNotNull().joinToString(", ")
        }
}
