/*
 * Holds one payment record that can be read from and written to JSON, and passed between Android
 * components as a Parcelable.
 */
package com.solmenix.cxr.network.model

import android.os.Parcelable
import com.squareup.moshi.JsonClass
import kotlinx.android.parcel.Parcelize
import java.util.Date

@Parcelize
@JsonClass(generateAdapter = true)
data class Payment(
    val paymentId: String,
    val date: Date,
    val status: String,
    val amount: Int,
    val currency: String,
    val refundStatus: String?,
    val products: List<PaymentProduct>?
) : Parcelable
