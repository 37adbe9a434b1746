/*
 * Models a meter point that Moshi reads from JSON and that can be sent through an Android Parcel.
 * Three values are derived once at construction: a prepayment id and meter serial numbers, both
 * read from the signed payload's data map, and a flag that combines the service and operation
 * types. CREATOR reads the parcel field by field in exactly the order writeToParcel writes it. The
 * meter list and the display address are each preceded by an int marker, while the non-null signed
 * payload is written last with no marker.
 */
package com.solmenix.cxr.network.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class MeterPoint(
    @Json(name = "meterPointIndustryId") val meterPointIndustryId: String,
    @Json(name = "fuelType") val fuelType: String?,
    @Json(name = "agreementId") val agreementId: String?,
    @Json(name = "fromDate") val fromDate: Date?,
    @Json(name = "toDate") val toDate: Date?,
    @Json(name = "operationType") val operationType: String?,
    @Json(name = "meterPointServiceType") val meterPointServiceType: String?,
    @Json(name = "gridSupplyPointGroup") val gridSupplyPointGroup: String?,
    @Json(name = "meters") val meters: List<Meter>?,
    @Json(name = "displaySupplyAddress") val displaySupplyAddress: DisplaySupplyAddress?,
    @Json(name = "meterPointSignedPayload") val meterPointSignedPayload: MeterPointSignedPayload
) : Parcelable {

    /**
     * Falls back to an empty string when the key is absent or maps to null. Any other value is
     * turned into text with toString, so a number still yields a string.
     */
    val prepaymentId: String =
        meterPointSignedPayload.data["prepaymentId"]?.toString() ?: ""

    /**
     * Yields an empty list when the entry is missing or is not a List. Elements that are not
     * strings are dropped, so ["A1", 5, null] gives ["A1"].
     */
    val meterSerialNumbers: List<String> =
        (meterPointSignedPayload.data["meterSerialNumbers"] as? List<*>)
            ?.mapNotNull { (it as? String) }
            .orEmpty()

    /**
     * True only when both fields equal their expected values, so a null in either field gives
     * false.
     */
    val isSpaygMeter: Boolean =
        meterPointServiceType == MeterPointServiceType.SECURE.value &&
                operationType == MeterPointOperationType.PREPAY.value

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MeterPoint> =
            object : Parcelable.Creator<MeterPoint> {
                override fun createFromParcel(source: Parcel): MeterPoint =
                    MeterPoint(
                        source.readString()!!,
                        source.readString(),
                        source.readString(),
                        source.readSerializable() as Date?,
                        source.readSerializable() as Date?,
                        source.readString(),
                        source.readString(),
                        source.readString(),
                        // A non-zero marker precedes the size of a non-null meter list
                        if (source.readInt() != 0) {
                            source.readInt().let { size ->
                                List(size) { Meter.CREATOR.createFromParcel(source) }
                            }
                        } else {
                            null
                        },
                        when (source.readInt()) {
                            0 -> null
                            else -> {
                                parcelableCreator<DisplaySupplyAddress>().createFromParcel(source)
                            }
                        },
                        parcelableCreator<MeterPointSignedPayload>().createFromParcel(source)
                    )

                override fun newArray(size: Int): Array<MeterPoint?> =
                    arrayOfNulls(size)
            }
    }

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(meterPointIndustryId)
        writeString(fuelType)
        writeString(agreementId)
        writeSerializable(fromDate)
        writeSerializable(toDate)
        writeString(operationType)
        writeString(meterPointServiceType)
        writeString(gridSupplyPointGroup)
        if (meters != null) {
            dest.writeInt(1)
            dest.writeInt(meters.size)
            meters.forEach { item: Meter ->
                item.writeToParcel(dest, 0)
            }
        } else {
            dest.writeInt(0)
        }
        when {
            displaySupplyAddress == null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                displaySupplyAddress.writeToParcel(dest, 0)
            }
        }
        // Written last with no presence marker, matching the final unconditional read in
        // createFromParcel.
        meterPointSignedPayload.writeToParcel(dest, 0)
    }
}
