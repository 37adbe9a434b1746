/*
 * Models one account as parsed by Moshi and works out its lifecycle status from the flags and
 * dates. The status getter reads the clock on each call and is never stored, so the same account
 * can move from PENDING to LIVE, then CLOSING, as time passes.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Calendar
import java.util.Date

@JsonClass(generateAdapter = true)
data class StandardAccount(
    @Json(name = "id")
    override val id: String,
    @Json(name = "toDate")
    override val toDate: Date?,
    @Json(name = "fromDate")
    override val fromDate: Date,
    @Json(name = "balance")
    override val balance: Double,
    @Json(name = "displayNumber")
    override val displayNumber: String,
    @Json(name = "billingMethod")
    override val billingMethod: String,
    @Json(name = "paymentMethod")
    override val paymentMethod: AccountPaymentMethod?,
    @Json(name = "displayBillingAddress")
    override val displayBillingAddress: BillingAddress,
    @Json(name = "isClosed")
    val isClosed: Boolean?,
    @Json(name = "isCancelled")
    val isCancelled: Boolean?
) : Account {
    /**
     * Checks run in order, so a cancelled flag beats a closed flag, and either flag beats the
     * dates. For example, an account with isClosed true and fromDate in the future is CLOSED, not
     * PENDING.
     */
    override val status: AccountStatus
        get() = when {
            isCancelled == true -> AccountStatus.CANCELLED
            isClosed == true -> if (toDate == null) {
                AccountStatus.CLOSED
            } else {
                // Accounts closed more than 13 months ago count as long closed
                val calendar = Calendar.getInstance()
                calendar.time = Date()
                calendar.add(Calendar.MONTH, -LONG_CLOSED_MONTHS)
                val timeInPastToConsiderAsLongClosed = calendar.time

                if (toDate.before(timeInPastToConsiderAsLongClosed)) {
                    AccountStatus.LONG_CLOSED
                } else {
                    AccountStatus.CLOSED
                }
            }

            (toDate?.takeIf { it <= Date() }) != null -> AccountStatus.CLOSING
            // A null or future toDate falls through to here, and then only a future fromDate gives
            // PENDING.
            fromDate > Date() -> AccountStatus.PENDING
            else -> AccountStatus.LIVE
        }
}
