/*
 * Holds a postal address of up to seven optional lines. Moshi can read it from JSON, and Android
 * can pass it in a Parcel. getFullAddress joins the lines that are present into one string.
 */
package com.solmenix.cxr.network.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class BillingAddress(
        @Json(name = "careOf") val careOf: String?,
        @Json(name = "address1") val address1: String?,
        @Json(name = "address2") val address2: String?,
        @Json(name = "address3") val address3: String?,
        @Json(name = "address4") val address4: String?,
        @Json(name = "address5") val address5: String?,
        @Json(name = "postcode") val postcode: String?
) : Parcelable, Serializable {
    /**
     * Nulls are dropped but empty strings are kept. For example, address1 "A", address2 "" and
     * postcode "P", with the rest null, give "A, , P".
     */
    fun getFullAddress(separator: String = ", "): String {
        return listOfNotNull(careOf, address1, address2, address3, address4, address5, postcode)
                .joinToString(separator = separator)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in declaration order, and Creator reads them back in exactly that order.
     * Changing one side without the other shifts values between fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(careOf)
        parcel.writeString(address1)
        parcel.writeString(address2)
        parcel.writeString(address3)
        parcel.writeString(address4)
        parcel.writeString(address5)
        parcel.writeString(postcode)
    }

    class Creator: Parcelable.Creator<BillingAddress> {
        override fun createFromParcel(source: Parcel): BillingAddress {
            val careOf = source.readString()
            val address1 = source.readString()
            val address2 = source.readString()
            val address3 = source.readString()
            val address4 = source.readString()
            val address5 = source.readString()
            val postcode = source.readString()

            return BillingAddress(careOf, address1, address2, address3, address4, address5, postcode)
        }

        override fun newArray(size: Int): Array<BillingAddress?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BillingAddress> = Creator()
    }
}
