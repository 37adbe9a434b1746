/*
 * Holds the balance row of the bills list and shows the given balance, or zero when it is null, in
 * its balance view when the layout has one.
 */
package com.solmenix.cxr.bills.history

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R
import com.solmenix.cxr.views.BalanceView

import kotlinx.android.extensions.LayoutContainer

class BillBalanceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), LayoutContainer {
    override val containerView: View?
        get() = itemView

    fun updateView(balance: Double?) {
        containerView?.findViewById<BalanceView>(R.id.accountBalanceView)?.setBalance(balance ?: 0.0)
    }
}
