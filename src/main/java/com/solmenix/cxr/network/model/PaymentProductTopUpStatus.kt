/*
 * Records whether a product's top-up succeeded and whether it was refunded, as two required flags.
 */
package com.solmenix.cxr.network.model

import android.os.Parcelable
import com.squareup.moshi.JsonClass
import kotlinx.android.parcel.Parcelize

@Parcelize
@JsonClass(generateAdapter = true)
data class PaymentProductTopUpStatus(
  val isSuccessful: Boolean,
  val isRefunded: Boolean
) : Parcelable
