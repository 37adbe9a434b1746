/*
 * Shows a fixed list of top-ups in a RecyclerView, one item_topup_summary row each, filled in by
 * the view holder's updateView.
 */
package com.solmenix.cxr.smartpayg.topup

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.data.repositories.activityfeed.PaymentActivityPayload

class TopUpSummaryAdapter(private val topUps: List<PaymentActivityPayload.TopUp>) :
    RecyclerView.Adapter<TopUpSummaryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopUpSummaryViewHolder =
        TopUpSummaryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_topup_summary, parent, false))

    override fun onBindViewHolder(holder: TopUpSummaryViewHolder, position: Int) {
        // This class never changes the list, so a position indexes straight into it.
        holder.updateView(topUps[position])
    }

    override fun getItemCount(): Int = topUps.size
}
