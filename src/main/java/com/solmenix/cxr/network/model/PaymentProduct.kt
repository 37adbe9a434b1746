/*
 * Holds one payment product entry: its name, amount, quantity, code, meter data, signature and an
 * optional top-up outcome. It is parcelable so Android components can pass it around, and it is
 * mapped to JSON by Moshi.
 */
package com.solmenix.cxr.network.model

import android.os.Parcelable
import com.squareup.moshi.JsonClass
import kotlinx.android.parcel.Parcelize

@Parcelize
@JsonClass(generateAdapter = true)
data class PaymentProduct(
  val name: String,
  val amount: Int,
  val quantity: Int,
  val code: String,
  val data: PaymentProductData,
  val signature: String,
  val topup: PaymentProductTopUpStatus?,
) : Parcelable
