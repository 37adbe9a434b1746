package com.solmenix.cxr.utils

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.solmenix.cxr.R
import com.solmenix.cxr.data.repositories.activityfeed.BillActivityPayload
import com.solmenix.cxr.data.repositories.activityfeed.PaymentActivityPayload
import java.util.Date

/**
 * One bubble of the activity feed: a date line, then a bubble with the type's title, an optional
 * subtitle, rows of label and value, and a button (R.id.chatboxButton) that is always present but
 * shown only for types that have one.
 */
open class SolmenixChatbox @JvmOverloads constructor(
    context: Context,
    type: ChatboxItemType = ChatboxItemType.UNKOWN,
    title: String? = null
) : LinearLayout(context) {

    /**
     * Bubbles from us (bills, refunds, supply, our reads) sit on the left; the customer's own
     * actions sit on the right.
     */
    enum class ChatboxItemType(
        @StringRes val titleResId: Int?,
        @StringRes val buttonResId: Int?,
        val isFromUs: Boolean
    ) {
        ELECTRICITY_TOPUP(R.string.top_up, R.string.feed_view_top_up, false),
        GAS_TOPUP(R.string.top_up, R.string.feed_view_top_up, false),
        PAYMENT(R.string.feed_payment_made, R.string.feed_view_payment, false),
        PAYMENT_FAILED(R.string.feed_payment_failed, R.string.feed_view_payment, false),
        PAYMENT_DD(R.string.direct_debit, R.string.feed_view_payment, false),
        REFUND(R.string.feed_refund, R.string.feed_view_refund, true),
        BILL(R.string.feed_new_bill, R.string.feed_view_bill, true),
        REVISED_BILL(R.string.feed_revised_bill, R.string.feed_view_bill, true),
        METER_SUBMITTED(R.string.feed_reading_submitted, null, false),
        METER_AGENT(R.string.feed_reading_by_agent, null, true),
        METER_ESTIMATED(R.string.feed_reading_estimated, R.string.feed_why_estimated, true),
        SUPPLY_ADDED(null, null, true),
        UNKOWN(null, null, true)
    }

    interface ChatboxDelegate {
        fun viewPaymentClicked(paymentEvent: PaymentActivityPayload)
        fun viewTopUpClicked(payload: PaymentActivityPayload)
        fun viewBill(billEvent: BillActivityPayload)
        fun whyEstimated()
    }

    private val rows: LinearLayout

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.chatbox_view, this, true)

        val bubble = findViewById<LinearLayout>(R.id.chatboxBubble)
        (bubble.layoutParams as LayoutParams).gravity = if (type.isFromUs) Gravity.START else Gravity.END
        bubble.setBackgroundResource(if (type.isFromUs) R.drawable.grey_outline_box else R.drawable.green_outline_box)

        findViewById<TextView>(R.id.chatboxTitle).setTextOrHide(type.titleResId?.let { context.getString(it) })
        findViewById<TextView>(R.id.chatboxSubtitle).setTextOrHide(title)
        findViewById<Button>(R.id.chatboxButton).setTextOrHide(type.buttonResId?.let { context.getString(it) })

        rows = findViewById(R.id.chatboxRows)
    }

    fun updateDate(date: Date) {
        findViewById<TextView>(R.id.chatboxDate).text = SolmenixDateFormatter.format(
            date,
            SolmenixDateFormatter.FormatType.DayMonthYear,
            SolmenixDateFormatter.TodayStyle.Capitalised,
            context
        )
    }

    /**
     * A row whose label comes from titleRes or title and whose value comes from value or valueRes;
     * a side with neither is hidden.
     */
    fun createView(
        @StringRes titleRes: Int?,
        value: String? = null,
        @StringRes valueRes: Int? = null,
        title: String? = null
    ): View {
        val row = LayoutInflater.from(context).inflate(R.layout.chatbox_row, rows, false)
        row.findViewById<TextView>(R.id.chatboxLabel).setTextOrHide(title ?: titleRes?.let { context.getString(it) })
        row.findViewById<TextView>(R.id.chatboxValue).setTextOrHide(value ?: valueRes?.let { context.getString(it) })
        return row
    }

    /**
     * Replaces the rows, so binding a recycled box again does not stack them.
     */
    fun addViews(vararg views: View) {
        rows.removeAllViews()
        views.forEach { rows.addView(it) }
    }

    protected fun TextView.setLetterSpacing() {
        letterSpacing = READING_LETTER_SPACING
    }

    private fun TextView.setTextOrHide(string: String?) {
        text = string
        visibility = if (string == null) View.GONE else View.VISIBLE
    }

    private companion object {
        const val READING_LETTER_SPACING = 0.2f
    }
}
