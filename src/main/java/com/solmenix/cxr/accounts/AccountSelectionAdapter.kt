/*
 * Builds the account list for a RecyclerView, with one header row placed before the first
 * long-closed account. It binds each account row with its selected state and a click callback to
 * the listener. Layout resource ids double as view types, so onCreateViewHolder inflates the view
 * type directly.
 */
package com.solmenix.cxr.accounts

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.business.model.DetailedAccount
import com.solmenix.cxr.network.model.Account
import com.solmenix.cxr.network.model.AccountStatus

class AccountSelectionAdapter(
  accounts: List<DetailedAccount>,
  private val selectedAccountId: String?,
  private val listener: AccountSelectionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  private val listItems: List<Any>

  init {
    val tempList = ArrayList<Any>()
    tempList.addAll(accounts)
    // Only one header is added, at the index of the first LONG_CLOSED account, so that account
    // moves down one place. For example, statuses open, open, long-closed, long-closed give the
    // items account, account, header, account, account.
    if (accounts.any { it.status == AccountStatus.LONG_CLOSED }) {
      val index = accounts.indexOfFirst {
        it.status == AccountStatus.LONG_CLOSED
      }

      val header = ClosedAccountsHeader()
      tempList.add(index, header)
    }

    this.listItems = tempList
  }


  override fun getItemViewType(position: Int): Int {
    return if (listItems[position] is ClosedAccountsHeader) {
      CLOSED_HEADER
    } else {
      ACCOUNT
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val view = LayoutInflater.from(parent.context)
      .inflate(viewType, parent, false)

    return when (viewType) {
      CLOSED_HEADER -> ClosedAccountHeaderViewHolder(view)
      else -> AccountSelectionViewHolder(view)
    }
  }

  override fun getItemCount(): Int {
    return listItems.size
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // Header rows need no binding, and the cast below holds because only non-header positions get
    // this holder type.
    if (holder is AccountSelectionViewHolder) {
      val account = listItems[position] as DetailedAccount
      holder.update(account, account.id == selectedAccountId)
      holder.itemView.setOnClickListener {
        listener.onAccountSelected(account)
      }
    }
  }

  interface AccountSelectionListener {
    fun onAccountSelected(account: Account)
  }

  companion object {
    const val ACCOUNT = R.layout.item_account_selection
    const val CLOSED_HEADER = R.layout.closed_account_header
  }

  private class ClosedAccountsHeader
}
