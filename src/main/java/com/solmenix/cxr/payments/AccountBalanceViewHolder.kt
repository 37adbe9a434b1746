/*
 * Row holder that passes an account balance to its BalanceView; the nullable lookup makes
 * setBalance do nothing if that view is absent.
 */
package com.solmenix.cxr.payments

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.views.BalanceView

class AccountBalanceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun setBalance(balance: Double) {
        itemView.findViewById<BalanceView?>(R.id.accountBalanceView)?.setBalance(balance)
    }
}
