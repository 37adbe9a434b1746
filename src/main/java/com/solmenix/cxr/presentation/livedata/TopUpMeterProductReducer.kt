/*
 * Merges the meter points and payments sources into one list of top-up products, with one entry
 * per meter point. Both sources and a combining lambda are handed to LiveDataReducer. The lambda
 * pairs each meter point with its account's id and status and with its latest matching top-up.
 */
package com.solmenix.cxr.presentation.livedata

import androidx.lifecycle.LiveData
import com.solmenix.cxr.business.model.AccountMeterPoint
import com.solmenix.cxr.business.model.TopUpMeterProduct
import com.solmenix.cxr.network.model.AccountStatus
import com.solmenix.cxr.network.model.Payment
import com.solmenix.cxr.utils.LiveDataReducer

object TopUpMeterProductReducer {
    fun create(
        meterPointsLiveData: LiveData<List<AccountMeterPoint>?>,
        paymentsLiveData: LiveData<List<Payment>?>
    ): LiveData<List<TopUpMeterProduct>> {
        // An account counts as active only in LIVE or CLOSING. Any other status gives false.
        val activeAccountStatuses = listOf(
            AccountStatus.LIVE, AccountStatus.CLOSING
        )

        // Electricity points come first, because sortedBy on a Boolean puts false before true.
        // Payments are sorted newest first and flattened into (product, payment date) pairs, so
        // the first match is the newest one. A null meter point list yields an empty list.
        return LiveDataReducer.create(
            meterPointsLiveData,
            paymentsLiveData
        ) { meterPoints, payments ->
            meterPoints?.sortedBy { it.meterPoint.fuelType != "electricity" }?.map { pointData ->
                // For each meter point, find the last successful, non-refunded top up
                val lastTopUpPayment = payments?.sortedByDescending { it.date }?.flatMap { payment ->
                    payment.products?.map { product -> product to payment.date }.orEmpty()
                }?.firstOrNull { (paymentProduct, _) ->
                    paymentProduct.data.meterPointIndustryId == pointData.meterPoint.meterPointIndustryId && paymentProduct.topup?.isSuccessful == true && paymentProduct.topup?.isRefunded != true
                }

                val accountIsActive = pointData.account.status in activeAccountStatuses
                // With no match, the product and date are both null, but the account id and active
                // flag are still set.
                lastTopUpPayment?.let { (_, paymentDate) ->
                    TopUpMeterProduct(
                        pointData.meterPoint, lastTopUpPayment.first, paymentDate, pointData.account.id, accountIsActive
                    )
                } ?: TopUpMeterProduct(
                    pointData.meterPoint, null, null, pointData.account.id, accountIsActive
                )
            }.orEmpty()
        }
    }
}
