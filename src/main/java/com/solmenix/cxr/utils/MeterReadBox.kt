package com.solmenix.cxr.utils

import android.content.Context
import android.view.View
import android.widget.TextView

import com.solmenix.cxr.R
import com.solmenix.cxr.data.repositories.activityfeed.MeterReadActivityPayload
import com.solmenix.cxr.meterread.FuelType

import java.util.Date

class MeterReadBox : SolmenixChatbox {

    /**
     * The chatbox title is the fuel's display name.
     */
    constructor(context: Context, type: ChatboxItemType, fuel: FuelType) : super(context, type, context.getString(fuel.nameResId))

    /**
     * Defaults to a submitted electricity reading.
     */
    constructor(context: Context): this(context, ChatboxItemType.METER_SUBMITTED, FuelType.ELECTRICITY)

    /**
     * Adds one box per reading in payload order, then a date box last. A null submissionDate shows
     * the current date.
     */
    fun init(payload: MeterReadActivityPayload, submissionDate: Date?) {

        /* Mutable list to hold the chatbox views */
        val list = mutableListOf<View>()

        /* For each reading in the payload, create a reading chatbox view. */
        payload.readValues.forEach {
            // A null or blank rate name falls back to a gas-specific label for gas and to the
            // no-value string for every other fuel.
            val rateName = if (it.rateName.isNullOrEmpty()) {
                if (payload.fuelType == FuelType.GAS) {
                    /* Get the default gas rate name */
                    context.getString(R.string.feed_gas_reading)
                } else {
                    context.getString(R.string.no_value)
                }
            } else {
                it.rateName
            }
            // toLong() truncates rather than rounds a fractional reading, so 1234.9 shows as
            // "1234".
            val view = createView(null, it.value.toLong().toString(), null, rateName)
            view.findViewById<TextView>(R.id.chatboxValue).setLetterSpacing()
            list += view
        }

        /* Create a date box with the submission date of the reading */
        val dateView = createView(R.string.feed_date_of_reading, SolmenixDateFormatter.format(submissionDate ?: Date(), SolmenixDateFormatter.FormatType.DayMonthYear))
        /* Append that date box to the list */
        list += dateView

        /* Add all views to the chatbox */
        addViews(*list.toTypedArray())

    }
}
