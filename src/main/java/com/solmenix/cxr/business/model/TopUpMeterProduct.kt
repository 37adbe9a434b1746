/*
 * Bundles a meter point with its optional last payment and date, account id and active flag;
 * @Parcelize generates the Parcelable code.
 */
package com.solmenix.cxr.business.model

import android.os.Parcelable

import com.solmenix.cxr.network.model.MeterPoint
import com.solmenix.cxr.network.model.PaymentProduct

import kotlinx.parcelize.Parcelize

import java.util.Date

@Parcelize
data class TopUpMeterProduct(
    val meterPoint: MeterPoint,
    val lastPayment: PaymentProduct?,
    val date: Date?,
    val accountId: String,
    val isActive: Boolean
) : Parcelable
