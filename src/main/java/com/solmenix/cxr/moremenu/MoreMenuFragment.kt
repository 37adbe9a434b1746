/*
 * Runs the more-menu screen. onViewCreated gives the list a linear layout, logs an open event,
 * registers observers, then asks the view model for the active account. When the account arrives,
 * the activeAccount observer calls update(), and the resulting moreMenuItems emission creates or
 * refreshes the adapter and attaches it. Row taps come back through the adapter's listener and go
 * to the coordinator with the hosting activity.
 */
package com.solmenix.cxr.moremenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

class MoreMenuFragment : Fragment(), MoreMenuAdapter.MoreMenuItemSelectionListener {

    companion object {

        const val Tag = "MoreMenuFragment"

        fun newInstance(): MoreMenuFragment {
            return MoreMenuFragment()
        }
    }

    /**
     * Dependencies are resolved through Koin only on first access, so nothing is looked up before
     * the fragment uses it.
     */
    private val coordinator by lazy { getKoin().get<MainCoordinator>() }
    private val analytics by lazy { getKoin().get<AppAnalytics>() }
    private val moreMenuViewModel by lazy { getViewModel<MoreMenuViewModel>() }

    /**
     * The adapter lives as long as the fragment instance, so it can outlast a destroyed view and
     * be reattached to a new RecyclerView.
     */
    private var adapter: MoreMenuAdapter? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_more_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.moreMenuRecyclerView).run {
            this.layoutManager = layoutManager
        }
        analytics.trackEvent(AnalyticsEvent.MoreMenu.MoreMenuOpen())
        // Observers are registered before the account request, so the account that the request
        // posts is handled here.
        observeViewModel()
        moreMenuViewModel.getAccounts()
    }

    /**
     * When a hidden fragment is shown again, the account is fetched again so the menu matches the
     * current account.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            moreMenuViewModel.getAccounts()
        }
    }

    override fun onMoreMenuItemSelected(moreMenuItem: MoreMenuItem) {
        // If the fragment is no longer attached, activity is null and the tap is ignored.
        activity?.let { coordinator.onMoreMenuItemSelected(it, moreMenuItem) }
    }

    private fun observeViewModel() {
        // The first emission builds the adapter. Later emissions replace its list and redraw every
        // row, since the whole list may change.
        moreMenuViewModel.moreMenuItems.observe(viewLifecycleOwner, Observer { it ->
            if (adapter != null) {
                adapter?.run {
                    items = it
                    notifyDataSetChanged()
                }
            } else {
                adapter = MoreMenuAdapter(it, this)
            }
            requireView().findViewById<RecyclerView>(R.id.moreMenuRecyclerView).run {
                // The adapter is attached only when the RecyclerView has none. This covers both
                // the first emission and a recreated view that still has the earlier adapter.
                if (this.adapter == null) {
                    this.adapter = this@MoreMenuFragment.adapter
                }
            }
        })
        // Every account emission rebuilds the item list, so switching accounts can add or remove
        // entries.
        moreMenuViewModel.activeAccount.observe(viewLifecycleOwner, Observer {
            moreMenuViewModel.update()
        })
    }

}
