/*
 * Renders one account as a card in a RecyclerView row. Each call to update sets the stroke,
 * background, elevation, enabled state, icon tint and visibility on both branches, so a reused
 * holder does not keep the previous account's look. Long-closed accounts get a flat, disabled,
 * light blue card. Ceased accounts show a closed badge, a tinted fuel icon and a fallback heading.
 * SPAYG accounts hide their balance.
 */
package com.solmenix.cxr.accounts

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.business.model.DetailedAccount
import com.solmenix.cxr.common.BalanceFormatter
import com.solmenix.cxr.network.model.AccountStatus
import com.solmenix.cxr.network.model.isCeased
import com.solmenix.cxr.utils.SolmenixDateFormatter
import com.solmenix.cxr.utils.setVisibility
import com.google.android.material.card.MaterialCardView

class AccountSelectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val cardView = view.findViewById<MaterialCardView>(R.id.cardView)
    private val accountAddressTextView = view.findViewById<TextView>(R.id.accountAddressTextView)
    private val tariffTextView = view.findViewById<TextView>(R.id.tariffTextView)
    private val accountNumberTextView = view.findViewById<TextView>(R.id.accountNumberTextView)
    private val accountBalanceLabelTextView = view.findViewById<TextView>(R.id.accountBalanceLabelTextView)
    private val accountBalanceTextView = view.findViewById<TextView>(R.id.accountBalanceTextView)
    private val accountClosedView = view.findViewById<CardView>(R.id.accountClosedView)
    private val accountFuelTypeImageView = view.findViewById<ImageView>(R.id.accountFuelTypeImageView)

    fun update(detailedAccount: DetailedAccount, isSelected: Boolean = false) {
        // LONG_CLOSED overrides selection: it sets the stroke, elevation, enabled state and
        // background whatever isSelected is.
        val isClosedLong = detailedAccount.status == AccountStatus.LONG_CLOSED

        // Unselected cards hide their stroke by matching the card background
        cardView.setStrokeColor(
            when {
                // Branch order matters. A long-closed card keeps a light blue stroke even when
                // selected, and an unselected card gets white. Only a selected card shows gray
                // (ceased) or green (active).
                isClosedLong -> ContextCompat.getColor(cardView.context, R.color.lightBlueBox)
                !isSelected -> ContextCompat.getColor(cardView.context, R.color.white)
                detailedAccount.status.isCeased() -> ContextCompat.getColor(itemView.context, R.color.towerGray)
                else -> ContextCompat.getColor(itemView.context, R.color.solmenixGreen)
            }
        )

        updateFuelTypeIcon(detailedAccount.fuelTypes)
        this.accountAddressTextView.text = accountHeading(detailedAccount)
        this.tariffTextView.text = detailedAccount.tariff
        this.accountNumberTextView.text = detailedAccount.displayNumber
        this.accountBalanceTextView.text = BalanceFormatter.format(detailedAccount.balance)
        // The balance label and amount are hidden together for SPAYG and shown for any other type.
        this.setBalanceVisibility(detailedAccount.accountType != AccountType.SPAYG)
        this.accountClosedView.visibility = if (detailedAccount.status.isCeased()) View.VISIBLE else View.GONE
        cardView.cardElevation =
            itemView.resources.getDimension(if (isClosedLong) R.dimen.zero else R.dimen.standard_card_elevation)
        // Every other card is enabled again here, because holders are reused.
        cardView.isEnabled = !isClosedLong
        cardView.setCardBackgroundColor(
            ContextCompat.getColor(
                cardView.context,
                if (isClosedLong) R.color.lightBlueBox else R.color.white
            )
        )

        // SRC_IN paints the icon's opaque pixels in a single colour. The else branch removes a
        // tint left over from a ceased row this holder showed before.
        if (detailedAccount.status.isCeased()) {
            accountFuelTypeImageView.setColorFilter(
                ContextCompat.getColor(accountFuelTypeImageView.context, R.color.mineralGreen),
                PorterDuff.Mode.SRC_IN
            )
        } else {
            accountFuelTypeImageView.clearColorFilter()
        }
    }

    /**
     * A ceased account uses the first non-empty single-line supply address. Failing that, it shows
     * the formatted closing date if toDate is set, and otherwise the generic closed label. A live
     * account shows accountAddress, or an empty string when that is null. Example: supply
     * addresses ["", "1 High St"] give "1 High St".
     */
    private fun accountHeading(account: DetailedAccount): String = if (account.status.isCeased()) {
        val address = account.supplyAddresses
            .map { it.singleLineAddress }
            .firstOrNull { it.isNotEmpty() }
        when {
            address != null -> address
            account.toDate != null -> String.format(
                accountAddressTextView.context.getString(R.string.account_closed_date),
                SolmenixDateFormatter.format(
                    account.toDate!!,
                    todayStyle = SolmenixDateFormatter.TodayStyle.Capitalised,
                    context = accountAddressTextView.context
                )
            )
            else -> null
        }
            ?: accountAddressTextView.context.getString(R.string.account_closed)
    } else {
        account.accountAddress.orEmpty()
    }

    private fun setBalanceVisibility(isVisible: Boolean) {
        this.accountBalanceLabelTextView.setVisibility(isVisible)
        this.accountBalanceTextView.setVisibility(isVisible)
    }

    private fun updateFuelTypeIcon(fuelTypes: List<String>) {
        // 0 means no known fuel type. It clears the image so a reused row shows no stale icon.
        val fuelTypeResourceId = getFuelTypeResourceId(fuelTypes)

        when {
            fuelTypeResourceId > 0 ->
                accountFuelTypeImageView.setImageDrawable(itemView.context.getDrawable(fuelTypeResourceId))
            else -> accountFuelTypeImageView.setImageDrawable(null)
        }
    }

    /**
     * Matches the exact, case-sensitive strings "electricity" and "gas". The combined case must
     * come first, because either single check would also match it. Example: ["gas", "electricity"]
     * gives the elecgas icon, while ["Gas"] gives 0.
     */
    @DrawableRes
    private fun getFuelTypeResourceId(fuelTypes: List<String>): Int {
        return when {
            fuelTypes.contains("electricity") && fuelTypes.contains("gas") -> R.drawable.ic_icon_switchaccount_elecgas
            fuelTypes.contains("electricity") -> R.drawable.ic_icon_switchaccount_elec
            fuelTypes.contains("gas") -> R.drawable.ic_icon_switchaccount_gas
            else -> 0
        }
    }
}
