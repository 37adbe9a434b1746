/*
 * Shows a selectable list of saved payment cards, followed by an Add New Card row and, when
 * showGooglePay is true, a Google Pay row at the very end. getItemCount, getItemViewType and
 * getItemId all derive rows from the same position layout: cards fill positions 0 to n-1, Add New
 * Card sits at n, and Google Pay at n+1. Replacing cards or switching edit mode refreshes every
 * row. Clicks on any row are passed to the optional Listener.
 */
package com.solmenix.cxr.payments.selectcard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R
import com.solmenix.cxr.business.model.SavedPaymentMethod
import com.solmenix.cxr.payments.GPayViewHolder
import com.solmenix.cxr.payments.NewPaymentCardViewHolder
import com.solmenix.cxr.payments.PaymentCardViewHolder

class SelectCardAdapter(val listener: Listener?, private val showGooglePay: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The value is the view type handed to RecyclerView, and getItemId also uses it as the id of
     * the two fixed rows.
     */
    enum class ViewType(val value: Int) {
        PAYMENT_CARD(0),
        ADD_NEW_CARD(1),
        GPAY(2),
    }

    init {
        // Stable ids require getItemId to give each row an id that stays the same across the full
        // refreshes the setters trigger.
        setHasStableIds(true)
    }

    var isInEditMode: Boolean = false
        set(value) {
            field = value
            // Edit mode changes how every card is bound, so all rows are rebound.
            notifyDataSetChanged()
        }

    var cards: List<SavedPaymentMethod> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        val baseItems = cards.count().plus(1)  // +1 because of Add New Card
        return if (showGooglePay) {
            baseItems + 1  // +1 because of Google Pay
        } else {
            baseItems
        }
    }


    override fun getItemViewType(position: Int): Int {
        return when {
            // With two cards and Google Pay shown, itemCount is 4, so positions 0 and 1 are cards,
            // 2 is Add New Card and 3 is Google Pay.
            position <= (cards.count() - 1) -> ViewType.PAYMENT_CARD.value
            showGooglePay && position == (itemCount - 1) -> ViewType.GPAY.value
            else -> ViewType.ADD_NEW_CARD.value
        }
    }

    /**
     * Goes through the setter, so the list refreshes before the new state is returned.
     */
    fun toggleEditMode(): Boolean {
        isInEditMode = !isInEditMode
        return isInEditMode
    }

    private fun paymentCardAtPosition(position: Int): SavedPaymentMethod {
        return this.cards[position]
    }

    override fun getItemId(position: Int): Long {
        val itemViewType = getItemViewType(position)
        return if (itemViewType == ViewType.PAYMENT_CARD.value) {
            // Deriving the id from the method id lets the same card keep its id when cards is
            // replaced.
            paymentCardAtPosition(position).paymentMethodId().hashCode().toLong()
        } else {
            itemViewType.toLong()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder: RecyclerView.ViewHolder
        // The view type from getItemViewType picks both the layout and the holder class that
        // onBindViewHolder later checks.
        if (viewType == ViewType.PAYMENT_CARD.value) {
            viewHolder = PaymentCardViewHolder(inflater.inflate(R.layout.item_payment_card, parent, false))
        } else if (viewType == ViewType.GPAY.value) {
            viewHolder = GPayViewHolder(inflater.inflate(R.layout.item_payment_gpay, parent, false))
        } else {
            viewHolder = NewPaymentCardViewHolder(inflater.inflate(R.layout.item_payment_add_new_card, parent, false))
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PaymentCardViewHolder) {
            val paymentCard = paymentCardAtPosition(position)
            holder.update(paymentCard, isInEditMode)

            // Holders are recycled, so the listeners are set again on every bind, and each closure
            // captures the card for this position.
            holder.itemView.findViewById<ImageView>(R.id.removeButton).setOnClickListener {
                listener?.onRemoveCard(paymentCard)
            }

            holder.itemView.findViewById<CardView>(R.id.cardView).setOnClickListener {
                listener?.onCardSelected(paymentCard)
            }

        } else if (holder is NewPaymentCardViewHolder) {
            holder.itemView.findViewById<CardView>(R.id.cardView).setOnClickListener {
                listener?.onAddNewCardClicked()
            }
        } else if (holder is GPayViewHolder) {
            holder.itemView.findViewById<CardView>(R.id.cardView).setOnClickListener {
                listener?.googlePaySelected()
            }
        }
    }


    interface Listener {
        fun onCardSelected(selectedCard: SavedPaymentMethod)
        fun onAddNewCardClicked()
        fun onRemoveCard(selectedCard: SavedPaymentMethod)
        fun googlePaySelected()
    }
}
