/*
 * Turns a list of activity items into a scrolling feed of chat-style cards, one card class per
 * kind of event. getItemViewType classifies each item's payload into an ItemType and hands
 * RecyclerView that type's index in itemTypeArray. onCreateViewHolder reverses the index to choose
 * and build the card, and onBindViewHolder fills it with the item's time and payload data. The
 * item's card type and its payload cast must stay in step across these three methods. Button
 * clicks are forwarded to the optional listener.
 */
package com.solmenix.cxr.activityfeed

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R
import com.solmenix.cxr.data.repositories.activityfeed.ActivityItem
import com.solmenix.cxr.data.repositories.activityfeed.BillActivityPayload
import com.solmenix.cxr.data.repositories.activityfeed.MeterReadActivityPayload
import com.solmenix.cxr.data.repositories.activityfeed.PaymentActivityPayload
import com.solmenix.cxr.data.repositories.activityfeed.SupplyPayload
import com.solmenix.cxr.meterread.FuelType
import com.solmenix.cxr.network.model.MeterRegisterRead
import com.solmenix.cxr.utils.BillBox
import com.solmenix.cxr.utils.SolmenixChatbox
import com.solmenix.cxr.utils.MeterReadBox
import com.solmenix.cxr.utils.PaymentMadeBox
import com.solmenix.cxr.utils.TopUpBox
import com.solmenix.cxr.utils.WelcomeBox

class ActivityFeedAdapter(events: List<ActivityItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Receives the card button clicks; while it is null, clicks do nothing.
     */
    var listener : SolmenixChatbox.ChatboxDelegate? = null

    /**
     * Read by position in getItemViewType, getItemCount and onBindViewHolder, so all three see the
     * same list.
     */
    var activityEvents = events

    override fun getItemViewType(position: Int): Int {
        val item = activityEvents[position]
        val itemType: ItemType = when (val payload = item.payload) {
            is SupplyPayload -> ItemType.SUPPLY_STARTED
            is BillActivityPayload -> {
                // Revised and ordinary bills get separate view types but share the BillBox card.
                if (payload.isRevised) ItemType.REVISED_BILL else ItemType.BILL
            }
            is MeterReadActivityPayload -> {
                val isElec = payload.fuelType == FuelType.ELECTRICITY
                // Only the first read's source picks the card, and readValues must be non-empty,
                // or first() throws.
                val source = payload.readValues.first().source
                when (source) {
                    MeterRegisterRead.Source.MMR.value -> if (isElec) ItemType.AGENT_ELEC else ItemType.AGENT_GAS
                    MeterRegisterRead.Source.Customer.value -> if (isElec) ItemType.SUBMITTED_ELEC else ItemType.SUBMITTED_GAS
                    MeterRegisterRead.Source.System.value -> if (isElec) ItemType.ESTIMATED_ELEC else ItemType.ESTIMATED_GAS
                    else -> if (isElec) ItemType.SUBMITTED_ELEC else ItemType.SUBMITTED_GAS
                }
            }
            is PaymentActivityPayload -> {
                // The refund check runs before the payment status, so any refundStatus other than
                // "none" shows a refund card, even for a failed payment.
                if (payload.refundStatus != "none") ItemType.REFUND else {
                    when (payload.paymentStatus) {
                        PaymentActivityPayload.PaymentStatus.SUCCESS -> {
                            // A null or empty topUps list falls through to the ordinary payment
                            // types.
                            val topup = payload.topUps?.firstOrNull()
                            if (topup != null) {
                                if (topup.fuelType == FuelType.ELECTRICITY) ItemType.ELEC_TOPUP else ItemType.GAS_TOPUP
                            } else {
                                // Only the exact string "direct-debit" selects the direct debit
                                // card.
                                if (payload.paymentType == "direct-debit") ItemType.PAYMENT_DD else ItemType.PAYMENT
                            }
                        }
                        PaymentActivityPayload.PaymentStatus.FAILED -> ItemType.PAYMENT_FAILED
                    }
                }
            }
            else -> ItemType.UNKNOWN
        }
        // ItemType.values() lists constants in declaration order, so this index equals the type's
        // ordinal.
        return itemTypeArray.indexOf(itemType)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType must be an index produced by getItemViewType, or the array lookup throws.
        val type = itemTypeArray[viewType]
        val chatboxItem = when (type) {
            ItemType.ELEC_TOPUP, ItemType.GAS_TOPUP -> TopUpBox(parent.context, type.chatboxItemType)
            ItemType.PAYMENT, ItemType.PAYMENT_FAILED, ItemType.PAYMENT_DD, ItemType.REFUND -> PaymentMadeBox(parent.context, type.chatboxItemType)
            ItemType.BILL, ItemType.REVISED_BILL -> BillBox(parent.context, type.chatboxItemType)
            ItemType.SUBMITTED_ELEC, ItemType.AGENT_ELEC, ItemType.ESTIMATED_ELEC -> MeterReadBox(parent.context, type.chatboxItemType, FuelType.ELECTRICITY)
            ItemType.SUBMITTED_GAS, ItemType.AGENT_GAS, ItemType.ESTIMATED_GAS -> MeterReadBox(parent.context, type.chatboxItemType, FuelType.GAS)
            ItemType.SUPPLY_STARTED -> WelcomeBox(parent.context)
            else -> SolmenixChatbox(parent.context)
        }
        // Cards fill the parent's width and size their height to their content.
        chatboxItem.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        return ActivityFeedViewHolder(chatboxItem, parent)
    }

    override fun getItemCount(): Int {
        return activityEvents.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = activityEvents[position]
        // Every holder built by onCreateViewHolder is an ActivityFeedViewHolder, so this check
        // only skips foreign holders.
        if (holder is ActivityFeedViewHolder) {
            // Sets the shared date line before the card-specific fields are filled.
            holder.updateView(item)
            when(val chatbox = holder.itemView) {
                is PaymentMadeBox -> {
                    // This cast holds because PaymentMadeBox is only built for payment and refund
                    // types, which getItemViewType gives only to PaymentActivityPayload.
                    val payload = item.payload as PaymentActivityPayload
                    chatbox.init(payload.amount)
                    // Each card's layout must contain a Button with the id chatboxButton for this
                    // lookup.
                    chatbox.findViewById<Button>(R.id.chatboxButton).setOnClickListener {
                        listener?.viewPaymentClicked(payload)
                    }
                }
                is TopUpBox -> {
                    // Top-up cards also come only from successful PaymentActivityPayload items
                    // with a first top-up.
                    val payload = item.payload as PaymentActivityPayload
                    chatbox.init(payload.amount)
                    chatbox.findViewById<Button>(R.id.chatboxButton).setOnClickListener {
                        listener?.viewTopUpClicked(payload)
                    }
                }
                is BillBox -> {
                    val payload = item.payload as BillActivityPayload
                    // The card shows the gross amount and the billed period.
                    chatbox.init(payload.grossAmount, payload.periodFrom, payload.periodTo)
                    chatbox.findViewById<Button>(R.id.chatboxButton).setOnClickListener {
                        listener?.viewBill(payload)
                    }
                }
                is MeterReadBox -> {
                    val payload = item.payload as MeterReadActivityPayload
                    // The card's date comes from the first read, like the view type.
                    chatbox.init(payload, payload.readValues.first().date)
                    // The "why estimated" action is attached only if at least one read has the
                    // System source.
                    if (payload.readValues.any { it.source == MeterRegisterRead.Source.System.value }) {
                        chatbox.findViewById<Button>(R.id.chatboxButton).setOnClickListener {
                            listener?.whyEstimated()
                        }
                    }
                }
            }
        }
    }
}

// View types are indices into this array.
val itemTypeArray = ItemType.values()
