/*
 * Shows a refreshable list of top-up meters, and swaps it for an unavailable panel when the
 * account cannot pay. The fragment only renders and routes: it asks SpaygMainTopUpViewModel to
 * load content, observes its items, loading, error and payment-status streams, and passes taps to
 * MainCoordinator for navigation. Loading starts on view creation, on every resume and on
 * pull-to-refresh without cache, and each time the fragment is shown again after being hidden.
 */
package com.solmenix.cxr.payments.spayg.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.business.model.PaymentEnabledStatus
import com.solmenix.cxr.business.model.TopUpMeterProduct
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.utils.setVisibility
import com.solmenix.cxr.utils.showSolmenixDialog
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class SpaygMainTopUpFragment : Fragment() {

    private val viewModel: SpaygMainTopUpViewModel by viewModel()
    /**
     * Navigation target for both list actions; Koin resolves it lazily on first use.
     */
    internal val coordinator: MainCoordinator by inject()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_spayg_main_top_up, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, so the first loadContent may finish before these observers
        // attach. LiveData hands its latest value to a new observer, so that first result still
        // reaches the list.
        observeViewModel()

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeViews()
        // Called without useCache, unlike the resume and refresh paths, which pass false.
        viewModel.loadContent()
    }

    /**
     * The first display loads twice: once from onViewCreated and once from here with useCache =
     * false.
     */
    override fun onResume() {
        super.onResume()
        viewModel.loadContent(useCache = false)

    }


    companion object {

        fun newInstance(): SpaygMainTopUpFragment {
            return SpaygMainTopUpFragment()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Reacts only to being shown again, not to being hidden. It reloads without the useCache =
        // false that resume and refresh use.
        if(!hidden) {
            viewModel.loadContent()
        }
    }

    //region Changed Observers
    private fun observeViewModel() {
        // Each emission builds a new adapter, and the listener below captures that emission's
        // list. A tap on the identifier row therefore sends the meter points of the list currently
        // shown.
        viewModel.items.observe(viewLifecycleOwner, Observer { items ->
            val adapter = SpaygMainAdapter(items)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

            adapter.setOnItemListener(object : SpaygMainAdapter.OnItemListener {
                override fun onSelectedItem(meter: TopUpMeterProduct) {
                    // activity is null once the fragment is detached; in that case the tap does
                    // nothing.
                    activity?.let {
                        coordinator.startTopUp(it, meter)
                    }
                }

                override fun onPPIdSelected() {
                    // With no meters there are no meter points to show, so the tap is ignored.
                    if (items.isNotEmpty()) {
                        activity?.let {
                            coordinator.showPPId(it, items.map { meter -> meter.meterPoint })
                        }
                    }
                }

            })
        })


        // Only the end of loading is handled. The swipe gesture turns the spinner on by itself,
        // and this turns it off after both cached and uncached loads.
        viewModel.isLoading().observe(viewLifecycleOwner, Observer { loading ->
            if (!loading) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
                    .isRefreshing = false
            }
        })

        // Every emitted error shows the same generic dialog; the error value does not change its
        // text.
        viewModel.dataError.observe(viewLifecycleOwner, Observer { error ->
            showSolmenixDialog(
                values = SolmenixDialog.DialogValues(
                    R.string.error,
                    R.string.spayg_topup_products_error,
                    lottieResId = R.raw.lottie_popup_error
                )
            )
        })

        viewModel.paymentEnabled.observe(viewLifecycleOwner, Observer { enabledStatus ->
            when (enabledStatus) {
                PaymentEnabledStatus.ACCOUNT_PENDING -> showPaymentUnavailable(
                    R.string.account_pending,
                    R.string.payment_account_pending_message
                )
                PaymentEnabledStatus.ACCOUNT_CLOSED -> showPaymentUnavailable(
                    R.string.account_closed,
                    R.string.payment_account_closed_message
                )
                else -> hidePaymentUnavailable()
            }
        })

    }

    //endregion

    //region View Lister
    private fun observeViews() {
        // Pull-to-refresh always bypasses the cache.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            viewModel.loadContent(useCache = false)
        }
    }
    //endregion

    private fun showPaymentUnavailable(title: Int, message: Int) {
        // Content and panel are toggled together so that only one of them is visible; title and
        // message are string resource ids resolved here.
        requireView().findViewById<NestedScrollView>(R.id.contentHolder)
            .setVisibility(false)
        requireView().findViewById<LinearLayout>(R.id.paymentUnavailableView).setVisibility(true)
        requireView().findViewById<TextView>(R.id.paymentUnavailableTitle).text = getString(title)
        requireView().findViewById<TextView>(R.id.paymentUnavailableMessage).text = getString(message)
    }
    private fun hidePaymentUnavailable() {
        // Must fully undo showPaymentUnavailable, because the status can change while the view is
        // alive.
        requireView().findViewById<NestedScrollView>(R.id.contentHolder)
            .setVisibility(true)
        requireView().findViewById<LinearLayout>(R.id.paymentUnavailableView).setVisibility(false)
    }
}
