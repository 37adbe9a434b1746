/*
 * Fills one list row from a single TopUp: fuel icon and name from the fuel type's resources,
 * serial number, the UTRN split into dash-separated groups, and the amount in pounds, with "-"
 * shown for a missing UTRN or amount.
 */
package com.solmenix.cxr.smartpayg.topup

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.data.repositories.activityfeed.PaymentActivityPayload

class TopUpSummaryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun updateView(product: PaymentActivityPayload.TopUp) {
        itemView.findViewById<ImageView>(R.id.topUpFuelTypeIcon).setImageResource(product.fuelType.iconResId)
        itemView.findViewById<TextView>(R.id.topUpFuelTypeLabel).text = itemView.context.getString(product.fuelType.nameResId)
        itemView.findViewById<TextView>(R.id.topupSerialNumberValue).text = product.serialNumber
        with(itemView.findViewById<TextView>(R.id.topUpIdValue)) {
            text = product.utrn?.let { formatUtrn(it) } ?: "-"
        }
        itemView.findViewById<TextView>(R.id.topupTotalAmount).text = formatAmount(product.amount)
    }

    private fun formatUtrn(utrn: String): String {
        // chunked(5) leaves a shorter final group, so "123456789012" becomes "12345-67890-12".
        return utrn.chunked(5).joinToString(separator = "-")
    }

    private fun formatAmount(amount: Int?): String {
        // The amount is treated as pence, so 1050 becomes "£10.50".
        return if (amount != null) String.format("£%.2f", amount.toDouble() / 100.0) else "-"
    }
}
