/*
 * Shows help subjects in a two-column grid, reloads them on resume, pull-to-refresh and retry
 * buttons, and opens a subject through the coordinator when a card is tapped. The fragment only
 * asks HelpViewModel to load. Three observers then drive the screen: isLoading switches the
 * spinner, list and error banner, helpItems creates or refills the adapter, and error chooses
 * between the connection banner and a dialog. The observers are tied to viewLifecycleOwner, so
 * they go away with the view.
 */
package com.solmenix.cxr.help

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.network.model.HelpContent
import com.solmenix.cxr.network.model.NetworkError
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.utils.ReloadableFragment
import com.solmenix.cxr.utils.hideConnectionError
import com.solmenix.cxr.utils.showConnectionError
import com.solmenix.cxr.utils.showSolmenixDialog
import kotlinx.android.synthetic.main.fragment_help.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class HelpFragment : Fragment(), ReloadableFragment, HelpAdapter.HelpAdapterClickListener {
    private val loadingErrorDialogValues = SolmenixDialog.DialogValues(
        R.string.error,
        R.string.help_loading_error
    )

    /**
     * Kept in a field that can outlive the view, so a recreated RecyclerView has to be given it
     * again.
     */
    private var adapter: HelpAdapter? = null
    private val coordinator: MainCoordinator by inject()
    private val analytics: AppAnalytics by inject()
    private val helpViewModel: HelpViewModel by viewModel()

    companion object {
        val tag = "HelpFragment"
        fun newInstance() = HelpFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_help, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = recyclerView.layoutManager

        // The grid is built only when the RecyclerView has no layout manager yet, so one that
        // already has a manager keeps it.
        if (layoutManager == null) {
            // Item animations are off, so the refresh below redraws cards without a change
            // animation.
            recyclerView.itemAnimator = null
            val manager = GridLayoutManager(
                context,
                2
            )
            // The first item spans both columns, the rest take one each
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // With five items, position 0 fills the first row alone, and positions 1 to 4
                    // fill two rows of two.
                    return if (position == 0) 2 else 1
                }
            }
            recyclerView.layoutManager = manager
        }

        addViewListeners()
        observeViewModel()
    }

    override fun onResume() {
        super.onResume()
        // Loads without forceRefresh on every resume, unlike pull-to-refresh and reloadRequested.
        helpViewModel.loadData(context = requireContext())
    }

    override fun reloadRequested() {
        // Does nothing while the fragment has no context.
        context?.let {
            helpViewModel.loadData(
                context = it,
                forceRefresh = true
            )
        }
    }

    override fun contentClicked(content: HelpContent) {
        // The analytics event is recorded only when an activity is attached, right before
        // navigating.
        activity?.let {
            analytics.trackEvent(AnalyticsEvent.Help.SelectSubject(content.name))
            coordinator.showHelpContent(it, content)
        }
    }

    private fun addViewListeners() {
        swipeRefresh.setOnRefreshListener {
            context?.let {
                helpViewModel.loadData(context = it, forceRefresh = true)
            }
        }

        connectionErrorTryAgainButton.setOnClickListener {
            helpViewModel.loadData(context = requireContext())
        }

        // Safe call, so a layout without this button still works.
        retryButton?.setOnClickListener {
            helpViewModel.loadData(context = requireContext())
        }
    }

    private fun observeViewModel() {
        helpViewModel.isLoading.observe(viewLifecycleOwner, Observer { isLoading ->
            val hasConnectionError = !isLoading && connectionError.visibility == View.VISIBLE
            loadingSpinner.visibility = visibility(isLoading)
            recyclerView.visibility = visibility(!isLoading && !hasConnectionError)

            if (!isLoading) {
                // Stops the pull-to-refresh indicator after both success and failure.
                swipeRefresh.isRefreshing = false
            }

            if (!isLoading && hasConnectionError) {
                handleConnectionError()
            } else {
                hideConnectionError()
            }
        })

        helpViewModel.helpItems.observe(viewLifecycleOwner, Observer { content ->
            if (adapter == null) {
                // Created once, with the first list. Later lists replace its content instead.
                adapter = HelpAdapter(content)
                adapter?.let { it.listener = this }
                recyclerView.adapter = adapter
            } else {
                adapter?.let {
                    it.content = content
                    // The whole list is rebound, including the full-width first item.
                    it.notifyDataSetChanged()
                    // Covers a recreated view, whose new RecyclerView starts without the retained
                    // adapter.
                    if (recyclerView.adapter == null) {
                        recyclerView.adapter = adapter
                    }
                }
            }
        })

        helpViewModel.error.observe(viewLifecycleOwner, Observer { error ->
            if (error is NetworkError) {
                handleConnectionError()
            } else {
                showErrorDialog()
            }
        })
    }

    private fun showErrorDialog() {
        showSolmenixDialog(
            getString(loadingErrorDialogValues.title),
            getString(loadingErrorDialogValues.message),
            primaryCTA = getString(R.string.ok)
        )
    }

    private fun handleConnectionError() {
        // Hides the list so the banner takes its place.
        recyclerView.visibility = View.GONE
        showConnectionError()
    }

    /**
     * GONE rather than INVISIBLE, so hidden views take no layout space.
     */
    private fun visibility(isVisible: Boolean) = if (isVisible) View.VISIBLE else View.GONE
}
