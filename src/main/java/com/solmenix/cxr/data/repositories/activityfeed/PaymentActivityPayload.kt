/*
 * Holds one payment entry with its amount, outcome, refund state, payment method and optional
 * date, card, billing address and top-ups, and Moshi generates its adapter from the constructor.
 */
package com.solmenix.cxr.data.repositories.activityfeed

import com.solmenix.cxr.business.model.PaymentCard
import com.solmenix.cxr.meterread.FuelType
import com.solmenix.cxr.network.model.BillingAddress
import com.squareup.moshi.JsonClass
import java.io.Serializable
import java.util.Date

@JsonClass(generateAdapter = true)
data class PaymentActivityPayload(
    val amount: Int,
    val paymentStatus: PaymentStatus,
    val refundStatus: String,
    val date: Date?,
    val method: PaymentMethod,
    val paymentType: String?,
    val billingAddress: BillingAddress?,
    val card: PaymentCard?,
    val topUps: List<TopUp>?,
) : ActivityPayload, Serializable {
    /**
     * Only the exact lowercase strings "partial" and "full" count as a refund; any other
     * refundStatus, such as "none", gives false.
     */
    fun isRefund() = refundStatus in listOf("partial", "full")


    enum class PaymentStatus(val value: String) {
        SUCCESS("success"),
        FAILED("failed"),
    }

    enum class PaymentMethod(val value: String) {
        CARD("card"),
        GOOGLE_PAY("google_pay"),
        APPLE_PAY("apple_pay"),
    }

    /**
     * This is Serializable too, because a payload holding top-ups can only be Java-serialized if
     * every element in the list is.
     */
    data class TopUp(
        val fuelType: FuelType,
        val amount: Int,
        val quantity: Int,
        val meterPointIndustryId: String,
        val serialNumber: String,
        val utrn: String?
    ) : Serializable
}
