/*
 * Fills one prepayment ID row. The title is a format string filled with a fuel label, and the
 * value is the prepayment ID styled by getReadingStyledText with the semi-bold font.
 */
package com.solmenix.cxr.payments.spayg.main

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.MeterPoint
import com.solmenix.cxr.utils.getReadingStyledText

class PPIdProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val context: Context = itemView.context

    fun updateView(meterPoint: MeterPoint) {

        val ppId = meterPoint.prepaymentId

        val ppIdSpannable = SpannableStringBuilder(
            ppId.getReadingStyledText(
                R.font.open_sans_semi_bold,
                1f, 0.1f, false
            )
        )

        // Update data
        itemView.findViewById<TextView>(R.id.ppidProdutTitle).text =
            context.getString(R.string.ppid)
                .format(getFuelName(meterPoint.fuelType))
        itemView.findViewById<TextView>(R.id.ppidProductValue).text =
            SpannableString.valueOf(ppIdSpannable)
    }

    /**
     * Matches by substring and checks gas first. 'gas' or 'mains_gas' give the gas string, and
     * 'electricity' gives the electricity string. Any other name comes back with its first letter
     * uppercased, and null gives an empty string.
     */
    private fun getFuelName(name: String?): String {
        return when {
            name?.contains("gas") == true -> context.getString(R.string.gas)
            name?.contains("electricity") == true -> context.getString(R.string.electricity)
            else -> name?.capitalize() ?: ""
        }
    }

}
