/*
 * Shows the home screen as a single list, copying each HomeViewModel LiveData value into a
 * matching HomeAdapter property. Every load goes through reloadData into loadData. On resume and
 * on account change, a cached load runs first, and its completion then starts a load that skips
 * the cache. The list is faded in once loading finishes, and the pull-to-refresh spinner stops
 * when updating ends. Adapter delegate callbacks record analytics and pass navigation to
 * MainCoordinator using the host activity.
 */
package com.solmenix.cxr.home

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.analytics.Screen
import com.solmenix.cxr.business.model.TopUpMeterProduct
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.NetworkError
import com.solmenix.cxr.utils.SolmenixAppBarLayout
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.utils.ReloadableFragment
import com.solmenix.cxr.utils.showSolmenixDialog
import kotlinx.android.synthetic.main.fragment_home.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class HomeFragment : Fragment(), ReloadableFragment, SolmenixAppBarLayout.Listener, HomeAdapter.HomeAdapterDelegate {

    private val coordinator: MainCoordinator by inject()
    /**
     * Scoped to this fragment through Koin, so the same HomeViewModel instance survives view
     * recreation while the fragment lives.
     */
    private val homeViewModel: HomeViewModel by viewModel()
    private val analytics: AppAnalytics by inject()

    companion object {
        const val Tag = "HomeFragment"
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }

    // Lifecycle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.recyclerView.layoutManager = LinearLayoutManager(this.context)
        // The adapter must exist before observeViewModel runs, because every observer writes into
        // it through getRecyclerAdapter and silently drops values when that returns null.
        this.recyclerView.adapter = HomeAdapter(this)
        this.addViewListeners()
        this.observeViewModel()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // View.setOnScrollChangeListener exists only from API 23, so older devices get no
            // scroll hook on the app bar. RecyclerView passes minus the scrolled distance as
            // oldScrollY; the floor of 1 keeps the bar shown when the list was restored mid-way.
            this.recyclerView.setOnScrollChangeListener { _, _, _, _, oldScrollY ->
                appBarLayout.alpha = (appBarLayout.alpha - oldScrollY).coerceAtLeast(1f)
            }
        }
    }

    private fun getRecyclerAdapter(): HomeAdapter? {
        // The as? cast yields null when no HomeAdapter is attached, so observers skip the update
        // instead of throwing.
        return this.recyclerView.adapter as? HomeAdapter
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Becoming visible again triggers only the cached load, unlike onResume, which follows it
        // with a load that skips the cache.
        if (!hidden) this.reloadData(true)
    }

    override fun onResume() {
        super.onResume()
        analytics.trackScreen(Screen.HOME, activity)
        if (!this.isHidden) {
            // Load cached data first, then reload without the cache
            this.reloadData(true) {
                this.reloadData(false)
            }
        }
        // Paired with pause in onPause, so the view model is told about every foreground period.
        homeViewModel.resume()
    }

    override fun onPause() {
        super.onPause()
        homeViewModel.pause()
    }

    override fun reloadRequested() {
        reloadData(false)
    }

    // Observers

    private fun observeViewModel() {
        // Observers are bound to viewLifecycleOwner, so they are removed when the view is
        // destroyed and the synthetic view references are never touched afterwards.
        homeViewModel.greeting.observe(viewLifecycleOwner, Observer {
            this.getRecyclerAdapter()?.greeting = it
        })
        homeViewModel.hasLoaded.observe(viewLifecycleOwner, Observer {
            // Checking for alpha 0 stops repeated true emissions from restarting the fade. For
            // example, false sets alpha to 0, and the next true sets it to 1 and runs a 300 ms
            // fade from 0 to 1.
            if (it && this.recyclerView.alpha == 0f) {
                this.recyclerView.alpha = 1f
                val fadeInAnimation = AlphaAnimation(0f, 1f)
                fadeInAnimation.duration = 300L
                fadeInAnimation.fillAfter = true
                this.recyclerView.startAnimation(fadeInAnimation)
            } else if (!it) {
                this.recyclerView.alpha = 0f
            }
        })
        homeViewModel.isUpdating.observe(viewLifecycleOwner, Observer {
            // Only clears the spinner; a true value does not start it, since the swipe gesture
            // shows it.
            if (!it) this.swipeRefresh.isRefreshing = false
        })
        homeViewModel.balance.observe(viewLifecycleOwner, Observer {
            this.getRecyclerAdapter()?.balance = it
        })
        homeViewModel.dashboard.observe(viewLifecycleOwner, Observer {
            this.getRecyclerAdapter()?.dashboard = it
        })
        homeViewModel.hasMultipleAccounts.observe(viewLifecycleOwner, Observer {
            this.getRecyclerAdapter()?.hasMultipleAccounts = it
        })
        homeViewModel.accountIdentifier.observe(viewLifecycleOwner, Observer {
            this.getRecyclerAdapter()?.accountIdentifier = it
        })
        homeViewModel.hasValidAddress.observe(viewLifecycleOwner, Observer {
            this.getRecyclerAdapter()?.hasValidAddress = it
        })
        homeViewModel.statusCard.observe(viewLifecycleOwner, Observer {
            this.getRecyclerAdapter()?.statusCard = it
        })
        homeViewModel.topUpMeterProducts.observe(viewLifecycleOwner, Observer {
            this.getRecyclerAdapter()?.meterPoints = it
        })
        homeViewModel.isClosed.observe(viewLifecycleOwner, Observer {
            // The payment button is shown unless isClosed is exactly true, so a null value also
            // shows it.
            this.getRecyclerAdapter()?.showMakePaymentButton = it != true
        })
        homeViewModel.errorData.observe(viewLifecycleOwner, Observer {
            // Network errors never open a dialog from here, and the fragment must be added and
            // visible, so a hidden home screen stays silent.
            if (it !is NetworkError && it != null && this.isAdded && this.isVisible) this.showError(it)
        })
        homeViewModel.accountChanged.observe(viewLifecycleOwner, Observer {
            // An account switch repeats the onResume sequence: cached data first, then a load that
            // skips the cache.
            this.reloadData(true) {
                this.reloadData(false)
            }
        })
    }

    private fun addViewListeners() {
        swipeRefresh.setOnRefreshListener {
            // A manual pull skips the cache; the spinner stays until isUpdating emits false.
            reloadData(false)
        }
    }

    // Routing

    private fun showAccountSelection() {
        activity?.let {
            coordinator.showAccountSelection(it, true)
        }
    }

    // Network

    fun reloadData(useCache: Boolean, completion: (() -> Unit) = {}) {
        // The completion defaults to a no-op, so callers that need no follow-up pass only the
        // cache flag.
        homeViewModel.loadData(useCache, completionHandler = completion)
    }

    private fun showHelp() {
        analytics.trackEvent(AnalyticsEvent.Home.HelpSelected())
        activity?.let {
            coordinator.showHelp(it)
        }
    }

    private fun showError(error: SolmenixError) {
        // Generic error texts are used unless the error is a NetworkError, which gets the
        // connection texts.
        var title = getString(R.string.error)
        var message = getString(R.string.error_loading_message)
        if (error is NetworkError) {
            title = getString(R.string.unable_to_connect)
            message = getString(R.string.unable_to_connect_message)
        }
        showSolmenixDialog(
            title = title,
            message = message,
            primaryCTA = getString(R.string.ok),
            listener = object : SolmenixDialog.SolmenixDialogListener {
                // Both dialog buttons only dismiss; neither retries the load.
                override fun onPrimaryClicked(dialog: SolmenixDialog) {
                    dialog.dismiss()
                }
                override fun onSecondaryClicked(dialog: SolmenixDialog) {
                    dialog.dismiss()
                }
            }
        )
    }

    // RecyclerView delegate

    override fun switchAccountsButtonClicked() {
        showAccountSelection()
    }

    override fun makeAPaymentButtonClicked() {
        analytics.trackEvent(AnalyticsEvent.Home.MakePaymentSelected())
        activity?.let {
            coordinator.startPayments(it)
        }
    }

    override fun statusButtonClicked(URL: String) {
        // The event is recorded before the activity check, so it is logged even when no navigation
        // happens.
        analytics.trackEvent(AnalyticsEvent.Home.Status.ButtonTapped(URL))
        activity?.let {
            coordinator.openURL(it, URL)
        }
    }

    override fun dashboardItemClicked(URL: String) {
        activity?.let {
            coordinator.openURL(it, URL)
            // Here the event is recorded only when an activity exists, after the URL has been
            // handed to the coordinator.
            analytics.trackEvent(AnalyticsEvent.Home.DashboardItemSelected(URL))
        }
    }

    override fun greetingHelpButtonClicked() {
        activity?.let { showHelp() }
    }

    /**
     * The selected meter product is passed unchanged to the coordinator's top-up flow.
     */
    override fun topUpMeterPoint(meterPoint: TopUpMeterProduct) {
        activity?.let {
            coordinator.startTopUp(it, meterPoint)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
