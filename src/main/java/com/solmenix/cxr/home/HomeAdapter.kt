/*
 * Drives a home screen list with a fixed six rows, one per ViewType, in the order of
 * ViewType.layoutResource. getItemViewType returns the position itself, so onCreateViewHolder and
 * onBindViewHolder both index layoutResource by that number: the first picks the layout and holder
 * class, the second pushes the adapter's current property values into the holder through its
 * interface. Each data property setter triggers a full rebind only when the new value differs from
 * the old one. Taps come back from holders through the holder delegate interfaces the adapter
 * implements, and are forwarded to the nullable HomeAdapterDelegate, or dropped when it is null.
 */
package com.solmenix.cxr.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R
import com.solmenix.cxr.business.model.StatusCard
import com.solmenix.cxr.business.model.TopUpMeterProduct
import com.solmenix.cxr.network.model.CardContent

import timber.log.Timber

class HomeAdapter(private val delegate: HomeAdapterDelegate?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), HomeGreetingHolderDelegate,
    HomeViewStatusHolderDelegate, HomeViewDashboardHolderDelegate,
    HomeMetersViewHolder.OnMeterClickListener {

    /**
     * Every call goes through delegate?., so with a null delegate all taps are silently ignored.
     */
    interface HomeAdapterDelegate {
        fun topUpMeterPoint(meterPoint: TopUpMeterProduct)
        fun switchAccountsButtonClicked()
        fun makeAPaymentButtonClicked()
        fun statusButtonClicked(url: String)
        fun greetingHelpButtonClicked()
        fun dashboardItemClicked(url: String)
    }

    enum class ViewType {
        GREETING,
        ADDRESS,
        STATUS,
        METERS,
        BALANCE,
        DASHBOARD;

        companion object {
            /**
             * List order is row order, because a position is used directly as an index here;
             * reordering entries reorders the screen. ADDRESS and BALANCE share one layout but get
             * separate holders.
             */
            val layoutResource: List<Pair<ViewType, Int>> = listOf(
                Pair(GREETING, R.layout.item_home_greeting),
                Pair(ADDRESS, R.layout.item_home_info_with_button),
                Pair(STATUS, R.layout.item_home_status),
                Pair(METERS, R.layout.item_home_meters),
                Pair(BALANCE, R.layout.item_home_info_with_button),
                Pair(DASHBOARD, R.layout.item_home_dashboard)
            )
        }
    }

    /**
     * This setter and the ones below compare with != (equals, so an equal list counts as
     * unchanged) and call notifyDataSetChanged only on a real change, rebinding all six rows.
     */
    var accountIdentifier: String? = null
        set(value) {
            if (value != field) {
                field = value
                notifyDataSetChanged()
            }
        }

    /**
     * Null and false are treated alike at bind time, since only true selects the address label.
     */
    var hasValidAddress: Boolean? = null
        set(value) {
            if (value != field) {
                field = value
                notifyDataSetChanged()
            }
        }

    var hasMultipleAccounts: Boolean = false
        set(value) {
            if (value != field) {
                field = value
                notifyDataSetChanged()
            }
        }

    var balance: String? = null
        set(value) {
            if (value != field) {
                field = value
                notifyDataSetChanged()
            }
        }

    var statusCard: StatusCard? = null
        set(value) {
            if (value != field) {
                field = value
                notifyDataSetChanged()
            }
        }

    var meterPoints: List<TopUpMeterProduct>? = null
        set(value) {
            if (value != field) {
                field = value
                notifyDataSetChanged()
            }
        }

    var dashboard: List<CardContent>? = null
        set(value) {
            if (value != field) {
                field = value
                notifyDataSetChanged()
            }
        }

    var greeting: String? = null
        set(value) {
            if (value != field) {
                field = value
                notifyDataSetChanged()
            }
        }

    /**
     * Has no notifying setter, so a change shows only after some other property change or rebind.
     */
    var showMakePaymentButton = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the row position from getItemViewType, so it must be 0 to 5; any other value
        // throws when indexing the list.
        val layoutInfo = ViewType.layoutResource[viewType]
        val view =
            LayoutInflater.from(parent.context).inflate(layoutInfo.second, parent, false)
        return getViewHolder(layoutInfo.first, view)
    }

    override fun getItemCount(): Int {
        // Always six rows, even while all data is null; holders then receive nulls.
        return ViewType.layoutResource.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position >= ViewType.layoutResource.count()) {
            Timber.e("position is greater than the number of items in the layout array")
            return
        }

        // Position 3, for example, maps to METERS.
        val viewType: ViewType = ViewType.layoutResource[position].first
        when (viewType) {
            ViewType.GREETING -> {
                (holder as HomeGreetingHolder).setGreeting(greeting)
            }
            ViewType.ADDRESS -> {
                (holder as HomeViewInfoHolder).apply {
                    setLabels(
                        if (hasValidAddress == true) {
                            R.string.your_address
                        } else {
                            R.string.account_number
                        }, R.string.switch_account_break
                    )
                    setInfo(accountIdentifier, hasMultipleAccounts)
                }
            }
            ViewType.STATUS -> {
                (holder as HomeViewStatusHolder).setCard(statusCard)
            }
            ViewType.METERS -> {
                (holder as HomeMetersViewHolder).setMeters(meterPoints)
            }
            ViewType.BALANCE -> {
                (holder as HomeViewInfoHolder).apply {
                    setLabels(
                        R.string.your_current_balance, R.string.make_a_payment_break
                    )
                    setInfo(balance, showMakePaymentButton)
                }
            }
            ViewType.DASHBOARD -> {
                (holder as HomeViewDashboardHolder).apply {
                    // The separator appears only once a balance string exists.
                    showSeparator(balance != null)
                    setItems(dashboard)
                }
            }
        }
    }

    /**
     * Only ADDRESS and BALANCE rows have a button routed here; other types do nothing.
     */
    fun infoHolderButtonClicked(type: ViewType) {
        when (type) {
            ViewType.ADDRESS -> {
                delegate?.switchAccountsButtonClicked()
            }
            ViewType.BALANCE -> {
                delegate?.makeAPaymentButtonClicked()
            }
            else -> {
            }
        }
    }

    override fun statusButtonClicked(url: String) {
        delegate?.statusButtonClicked(url)
    }

    override fun clickedMeterPoint(point: TopUpMeterProduct) {
        delegate?.topUpMeterPoint(point)
    }

    override fun greetingHelpButtonClicked() {
        delegate?.greetingHelpButtonClicked()
    }

    /**
     * A null dashboard or an out-of-range index forwards nothing: with three cards, index 3 gives
     * getOrNull null.
     */
    override fun dashboardItemClicked(index: Int) {
        dashboard?.getOrNull(index)?.let {
            delegate?.dashboardItemClicked(it.url)
        }
    }

    /**
     * Giving every position its own view type keeps RecyclerView from reusing one row's holder for
     * another.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * ADDRESS and BALANCE get anonymous delegates that tag the tap with their row type, since both
     * use the same holder class; the other rows get the adapter itself as delegate.
     */
    private fun getViewHolder(type: ViewType, view: View): RecyclerView.ViewHolder {
        return when (type) {
            ViewType.GREETING -> {
                DefaultHomeGreetingHolder(view, this)
            }
            ViewType.ADDRESS -> {
                DefaultHomeViewInfoHolder(view, object : HomeViewInfoHolderDelegate {
                    override fun infoHolderButtonClicked() {
                        this@HomeAdapter.infoHolderButtonClicked(ViewType.ADDRESS)
                    }
                })
            }
            ViewType.STATUS -> {
                DefaultHomeViewStatusHolder(view, this)
            }
            ViewType.BALANCE -> {
                DefaultHomeViewInfoHolder(view, object : HomeViewInfoHolderDelegate {
                    override fun infoHolderButtonClicked() {
                        this@HomeAdapter.infoHolderButtonClicked(ViewType.BALANCE)
                    }
                })
            }
            ViewType.DASHBOARD -> {
                DefaultHomeViewDashboardHolder(view, this)
            }
            ViewType.METERS -> {
                DefaultHomeMetersViewHolder(view, this)
            }
        }
    }
}
