/*
 * Wraps the meter point identifier carried in a payment product's data object; it is parcelable
 * and mapped to JSON.
 */
package com.solmenix.cxr.network.model

import android.os.Parcelable
import com.squareup.moshi.JsonClass
import kotlinx.android.parcel.Parcelize

@Parcelize
@JsonClass(generateAdapter = true)
data class PaymentProductData(
  val meterPointIndustryId: String,
) : Parcelable
