/*
 * Shows the activity feed from ActivityFeedViewModel in a RecyclerView stacked from the end, and
 * turns item taps, toolbar buttons and the filter dialog into view-model calls, analytics events
 * and MainCoordinator navigation. LiveData observers drive the screen: they switch the spinner,
 * refreshing banner, empty and error views, and hand each new list to updateFeed, which reuses the
 * adapter or builds a new one. Every scroll runs checkPosition, which asks for another page once
 * the first row is visible and slides the scroll-to-bottom button in or out. Showing the fragment
 * again reloads and may show onboarding, while hiding it resets the view model and clears the
 * empty and error views.
 */
package com.solmenix.cxr.activityfeed

import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.activityfeed.filter.FilterFragment
import com.solmenix.cxr.business.analytics.AnalyticsEvent.ActivityFeed
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.analytics.Screen
import com.solmenix.cxr.data.repositories.activityfeed.ActivityItem
import com.solmenix.cxr.data.repositories.activityfeed.BillActivityPayload
import com.solmenix.cxr.data.repositories.activityfeed.OnboardingType
import com.solmenix.cxr.data.repositories.activityfeed.PaymentActivityPayload
import com.solmenix.cxr.network.model.NetworkError
import com.solmenix.cxr.utils.SolmenixAppBarLayout
import com.solmenix.cxr.utils.SolmenixChatbox
import com.solmenix.cxr.utils.ReloadableFragment
import com.solmenix.cxr.utils.dp2px
import com.solmenix.cxr.utils.setVisibility
import kotlinx.android.synthetic.main.fragment_activity_feed.*
import kotlinx.android.synthetic.main.fragment_activity_feed.view.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Implements the item actions, toolbar buttons, reload requests and filter results, so each of
 * those callbacks lands in this class.
 */
class ActivityFeedFragment : Fragment(), SolmenixAppBarLayout.Listener,
    SolmenixChatbox.ChatboxDelegate, ReloadableFragment, FilterFragment.FilterListener {

    private val coordinator: MainCoordinator by inject()
    private val feedViewModel: ActivityFeedViewModel by viewModel()

    private val analytics: AppAnalytics by inject()

    /**
     * Null until the first non-empty update; after that the same adapter is kept and only its
     * activityEvents list is replaced.
     */
    var adapter: ActivityFeedAdapter? = null

    companion object {
        val Tag = ActivityFeedFragment::class.java.simpleName
        fun newInstance() = ActivityFeedFragment()

        private const val scrollButtonHeight = 48f

        /**
         * Milliseconds attemptRefresh waits before retrying after a network error, here 10
         * seconds.
         */
        private const val refreshDelay = 10000L

        private const val scrollButtonAnimationDuration = 1000L

        /**
         * Pixels passed to smoothScrollBy when rows arrive at the start of the list; the negative
         * value scrolls toward earlier positions.
         */
        private const val yScroll = -500

        /**
         * How many rows above the last one may be passed before the scroll-to-bottom button
         * appears.
         */
        private const val itemsShown = 3

        /**
         * Lives in the companion object, so one flag is shared by every instance of this fragment.
         */
        private var isShowingScrollToBottom = false
    }

    /**
     * Set by updateFeed to the last index of the newest list; checkPosition measures the last
     * fully visible row against it.
     */
    private var firstVisibleItem = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_activity_feed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        observeViewModel()
        setViewListeners()

        // stackFromEnd anchors the list to the bottom, so a short list sits low and the first
        // layout shows the last item.
        view.feedRecyclerView.layoutManager = LinearLayoutManager(context).apply { stackFromEnd = true }

        view.appBar.listener = this

        feedViewModel.getActivities()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            // The argument is true only while activityItems holds no list.
            feedViewModel.getActivities(feedViewModel.activityItems.value == null)
            showOnboardingIfNeeded()
        } else {
            feedViewModel.reset()
            requireView().errorLayout.setVisibility(false)
            requireView().noActivityView.setVisibility(false)
        }
    }

    override fun onResume() {
        super.onResume()
        analytics.trackScreen(Screen.ACTIVITY_FEED, activity)
        feedViewModel.resume()

        showOnboardingIfNeeded()
        // No scroll events arrive while paused, so paging and the button state are re-checked
        // here.
        checkPosition()
    }

    override fun onPause() {
        super.onPause()

        isShowingScrollToBottom = false
        toggleShowScrollToBottom(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // pause is called only here, while its counterpart resume runs on every onResume.
        feedViewModel.pause()
    }

    private fun observeViewModel() {
        with(feedViewModel) {
            // Observers use viewLifecycleOwner so they stop when the view is destroyed, even
            // though the fragment lives on.
            refreshingState.observe(viewLifecycleOwner, Observer {
                if (it != null) {
                    requireView().updatingView.setState(it)
                }
            })

            isLoading.observe(viewLifecycleOwner, Observer {
                if (it) {
                    requireView().loadingSpinner.playAnimation()
                } else {
                    requireView().loadingSpinner.pauseAnimation()
                }

                requireView().loadingSpinner.setVisibility(it)
                // The spinner and the list are never visible together: loading hides the list.
                requireView().feedRecyclerView.setVisibility(!it)
            })

            activityItems.observe(viewLifecycleOwner, Observer {
                // A null value, such as the one the filter observer sets, gives updateFeed an
                // empty list, while a loaded empty list shows the no-activity view instead.
                if (it != null) {
                    if (it.isEmpty()) {
                        showNoActivity()
                    } else {
                        updateFeed(it)
                    }
                } else {
                    updateFeed(listOf())
                }
            })

            feedError.observe(viewLifecycleOwner, Observer {
                if (it != null) {
                    // With nothing loaded an error shows the error view; with items loaded only a
                    // NetworkError schedules a delayed retry, and other errors change nothing. A
                    // hidden fragment ignores every error.
                    if (!isHidden && activityItems.value == null) {
                        showError()
                    } else if (!isHidden && it is NetworkError && activityItems.value != null) {
                        attemptRefresh()
                    }
                }
            })

            activeFilters.observe(viewLifecycleOwner, Observer {
                // Changing filters clears the current items and restarts paging before reloading,
                // so the old list is not merged with the new one and earlier pages load again. The
                // clear is set at once: a posted one is lost when the reload posts its result first.
                activityItems.value = null
                feedViewModel.reset()
                feedViewModel.getActivities(false, false)

                // Any non-empty filter list switches the toolbar icon to its on state.
                toggleFilterIcon(!it.isNullOrEmpty())
            })
        }
    }

    private fun setViewListeners() {
        requireView().errorTryAgainButton.setOnClickListener {
            feedViewModel.getActivities(false)

            requireView().errorLayout.visibility = View.GONE
        }

        // The banner reloads only when tapped in the FAILURE state.
        requireView().updatingView?.setOnClickListener {
            if (feedViewModel.refreshingState.value == ActivityRefreshingView.RefreshingState.FAILURE) {
                feedViewModel.getActivities(false)
            }
        }

        val listener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                checkPosition()
            }
        }

        requireView().feedRecyclerView.addOnScrollListener(listener)

        requireView().scrollToBottomButton.setOnClickListener {
            // Targets the adapter's last index, or 0 when there is no adapter or list.
            requireView().feedRecyclerView.smoothScrollToPosition(
                adapter?.activityEvents?.lastIndex ?: 0
            )

        }
    }

    /**
     * Example: with 20 items firstVisibleItem is 19, so the button shows once the last fully
     * visible row is below 16; with no list, -1 < -4 fails and the button stays hidden.
     */
    private fun checkPosition() {
        val layoutManager = (requireView().feedRecyclerView.layoutManager as LinearLayoutManager)

        val pos = layoutManager.findFirstVisibleItemPosition()

        // Position 0 means the start of the list is in view, so another page is requested until
        // loadedLast is set.
        if (pos == 0 && !feedViewModel.loadedLast) {
            feedViewModel.getActivities(false, true)
        }

        toggleShowScrollToBottom(layoutManager.findLastCompletelyVisibleItemPosition() < firstVisibleItem - itemsShown)
    }

    private fun attemptRefresh() {
        // Each NetworkError posts its own call; isHidden is checked when it fires, ten seconds
        // later, not when posted.
        Handler().postDelayed({
            if (!isHidden) {
                feedViewModel.getActivities()
            }
        }, refreshDelay)
    }

    private fun showNoActivity() {
        requireView().feedRecyclerView.visibility = View.GONE
        requireView().noActivityView.visibility = View.VISIBLE
    }

    private fun showOnboardingIfNeeded() {
        // Nothing happens when the account type comes back null.
        feedViewModel.getAccountType { _, accountType ->
            accountType?.let {
                val onboarding = feedViewModel.shouldShowOnboarding(it)

                when (onboarding) {
                    OnboardingType.PARTIAL, OnboardingType.FULL -> {
                        activity?.let {
                            coordinator.showActivityOnboarding(it, accountType, onboarding)
                        }

                        // Recorded through setOnboardingShown right after the coordinator call,
                        // whether or not an activity was there to show it.
                        feedViewModel.setOnboardingShown(accountType)
                    }
                    OnboardingType.NONE -> {
                    }
                }
            }
        }
    }

    private fun updateFeed(activities: List<ActivityItem>) {
        requireView().feedRecyclerView.visibility = View.VISIBLE
        requireView().noActivityView.visibility = View.GONE

        firstVisibleItem = activities.lastIndex

        // The adapter is reused only when one is attached and both the old and new lists have
        // items; any other case builds a fresh adapter.
        if (requireView().feedRecyclerView.adapter != null && activities.isNotEmpty()
            && !adapter?.activityEvents.isNullOrEmpty()
        ) {
            // A changed first item means rows arrived at the start: with 20 old and 30 new items,
            // 10 insertions at 0 are reported and the list scrolls up 500 px.
            if (adapter?.activityEvents?.first() != activities.first()) {
                val previousSize = adapter?.activityEvents?.size ?: 0

                requireView().feedRecyclerView.smoothScrollBy(0, yScroll, AccelerateDecelerateInterpolator())

                adapter?.notifyItemRangeInserted(0, activities.size - previousSize)
            }

            adapter?.activityEvents = activities
            return
        }

        // The listener is set after creation so item actions route to this fragment.
        adapter = ActivityFeedAdapter(activities)
        requireView().feedRecyclerView.adapter = adapter

        adapter?.listener = this
    }

    private fun toggleShowScrollToBottom(show: Boolean) {
        // Acts only on a change, so repeated scroll callbacks don't restart the animation.
        if (show != isShowingScrollToBottom) {
            isShowingScrollToBottom = show
            val scrollButton = requireView().scrollToBottomButton
            // Showing lifts the button by its 48 dp height plus the triple margin; hiding returns
            // it to its layout position.
            val translationY = if (show) {
                -(resources.dp2px(scrollButtonHeight) + resources.getDimension(R.dimen.standard_margin_triple))
            } else {
                0f
            }
            ObjectAnimator.ofFloat(scrollButton, "translationY", translationY).apply {
                duration = scrollButtonAnimationDuration
                interpolator = OvershootInterpolator()
                // Auto-cancel stops a running animator on the same button and property, so quick
                // toggles don't fight.
                setAutoCancel(true)
                start()
            }
        }
    }

    private fun showError() {
        requireView().errorLayout.visibility = View.VISIBLE
    }

    private fun toggleFilterIcon(filterOn: Boolean) {
        val iconId = if (filterOn) R.drawable.ic_toggle_filter_on else R.drawable.ic_toggle_filter_off

        // appBar is the synthetic view lookup and may be null when no view exists.
        appBar?.changeSubtitleButton(iconId, false)
    }

    override fun onToolbarPrimaryButtonClicked() {
        activity?.let {
            coordinator.showHelp(it)
        }
    }

    override fun onToolbarSubtitleButtonClicked() {
        activity?.let {
           // Passes the current filter keys, or null when none are set.
           val filterFragment = FilterFragment.newInstance(feedViewModel.accountType, feedViewModel.activeFilters.value?.toTypedArray())

            filterFragment.show(it.supportFragmentManager, filterFragment.tag)

            filterFragment.listener = this
        }
    }

    override fun viewTopUpClicked(payload: PaymentActivityPayload) {

        analytics.trackEvent(ActivityFeed.SelectViewTopUp())

        activity?.let {
            coordinator.showTopUpSummary(it, payload)
        }
    }

    override fun viewPaymentClicked(paymentEvent: PaymentActivityPayload) {

        // Refunds and ordinary payments log different events but open the same summary.
        analytics.trackEvent(
            if (paymentEvent.isRefund()) {
                ActivityFeed.SelectViewRefund()
            } else {
                ActivityFeed.SelectViewPayment()
            }
        )

        activity?.let { coordinator.showPaymentSummary(it, paymentEvent) }
    }

    override fun viewBill(billEvent: BillActivityPayload) {

        analytics.trackEvent(ActivityFeed.SelectViewBill())

        activity?.let { coordinator.showBillSummary(it, billEvent.displayNumber) }
    }

    override fun whyEstimated() {
        analytics.trackEvent(ActivityFeed.SelectWhyEstimated())

        activity?.let {
            coordinator.showWhyEstimated(it)
        }
    }

    override fun reloadRequested() {
        // Uses the same arguments as the page request made when the top of the list is reached.
        feedViewModel.getActivities(false, true)
    }

    override fun onFiltersPicked(filters: Map<String, Boolean>) {
        // Keeps only keys set to true: {a=true, b=false} posts [a]. postValue delivers later on
        // the main thread, where the activeFilters observer clears the list and reloads.
        feedViewModel.activeFilters.postValue(filters.filter { it.value }.map { it.key })

        analytics.trackEvent(ActivityFeed.SelectFilters(filters))
    }
}
