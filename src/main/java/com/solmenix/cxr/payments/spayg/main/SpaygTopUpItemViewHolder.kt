/*
 * Binds one top-up meter to a list row. The icon and text come from a TopUpMeterProductViewModel
 * built on each bind, and the button's action is left to the caller's listener.
 */
package com.solmenix.cxr.payments.spayg.main

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.business.model.TopUpMeterProduct
import com.solmenix.cxr.utils.TopUpMeterProductViewModel

class SpaygTopUpItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun setMeter(meter: TopUpMeterProduct, onClickListener: View.OnClickListener) {

        val model = TopUpMeterProductViewModel(
            meter,
            this.itemView.context
        )
        itemView.findViewById<ImageView>(R.id.imageView).setImageResource(model.icon())
        itemView.findViewById<TextView>(R.id.titleTextView).text = model.name()
        itemView.findViewById<TextView>(R.id.serialNumberTextView).text = model.serialNumber()
        itemView.findViewById<TextView>(R.id.amountTextView).text = model.lastTopUpAmount()

        // Rows are recycled, so the missing-date branch hides the field; otherwise a previous
        // meter's date would stay visible.
        model.lastTopUpDate()?.let { dateFormatted ->
            itemView.findViewById<TextView>(R.id.dateTextView).setVisibility(View.VISIBLE)
            itemView.findViewById<TextView>(R.id.dateTextView).text = dateFormatted
        } ?: itemView.findViewById<TextView>(R.id.dateTextView).setVisibility(View.GONE)

        // The match is exact and case-sensitive. Only "electricity" gets the electricity label,
        // and any other value, "gas" or "Electricity" alike, gets the gas label.
        itemView.findViewById<Button>(R.id.topUpButton).text =
            itemView.context.getString(if (meter.meterPoint.fuelType == "electricity") R.string.top_up_electricity else R.string.top_up_gas)

        // Replaced on every bind, so a recycled row triggers the current meter's action.
        itemView.findViewById<Button>(R.id.topUpButton).setOnClickListener(onClickListener)

    }


}
