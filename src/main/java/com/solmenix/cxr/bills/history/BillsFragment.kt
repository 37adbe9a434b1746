/*
 * Shows the bill history screen: a list of bills headed by a balance row, a loading spinner,
 * swipe-to-refresh and an empty view, all driven by LiveData from BillsViewModel. Data flows one
 * way: view creation asks the view model for bills, and the observers switch between spinner, list
 * and empty view as values arrive. Row taps, the payment action and the toolbar help button are
 * passed to MainCoordinator with the host activity, and do nothing while the fragment is detached.
 * The view model's watch on the active account is restarted on each resume and stopped in
 * onDestroy.
 */
package com.solmenix.cxr.bills.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.Bill
import com.solmenix.cxr.network.model.NetworkError
import com.solmenix.cxr.utils.SolmenixAppBarLayout
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.utils.ReloadableFragment
import com.solmenix.cxr.utils.showSolmenixDialog
import kotlinx.android.synthetic.main.fragment_bills.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class BillsFragment : Fragment(),
    ReloadableFragment,
    SolmenixAppBarLayout.Listener,
    BillsAdapter.Listener {

    companion object {

        const val Tag = "BillsFragment"

        fun newInstance() = BillsFragment()
    }

    private val coordinator by inject<MainCoordinator>()

    private val billsViewModel: BillsViewModel by viewModel()

    /**
     * Null until a non-empty bill list first arrives, then replaced by a new adapter on every
     * later non-empty list.
     */
    var adapter: BillsAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_bills, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        billsRecyclerView.layoutManager = LinearLayoutManager(context)
        addViewListeners()
        observeViewModel()
        // The first load may use cached bills; only a swipe forces a fresh fetch.
        billsViewModel.updateBills(false)
        appBar.listener = this
    }

    override fun onResume() {
        super.onResume()
        // Registers the same account observer again, which pairs with pause() in onDestroy.
        billsViewModel.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        billsViewModel.pause()
    }

    override fun reloadRequested() {
        // Uses the default ignoreCache of false, so an outside reload can be served from cache.
        billsViewModel.updateBills()
    }

    override fun onToolbarSubtitleButtonClicked() {
        // Shows nothing when the help repository returns null for the bills help id.
        billsViewModel.getHelpContent(requireContext())?.let { helpContent ->
            activity?.let { coordinator.showHelpContent(it, helpContent) }
        }
    }

    override fun makeAPayment() {
        activity?.let { coordinator.startPayments(it) }
    }

    override fun showBillSummary(bill: Bill) {
        activity?.let { coordinator.showBillSummary(it, bill) }
    }

    private fun observeViewModel() {
        billsViewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            if (isLoading) {
                loadingSpinner.playAnimation()
                billsRecyclerView.visibility = View.GONE
                noActivityView.visibility = View.GONE
            } else {
                loadingSpinner.cancelAnimation()
            }
            loadingSpinner.isVisible = isLoading
            // Any loading change clears the swipe indicator, and the isRefreshing observer can set
            // it again.
            swipeRefresh.isRefreshing = false
        }

        billsViewModel.isRefreshing.observe(viewLifecycleOwner) { isRefreshing ->
            swipeRefresh.isRefreshing = isRefreshing
        }

        billsViewModel.bills.observe(viewLifecycleOwner) { bills ->
            if (bills.isNullOrEmpty()) {
                updateNoActivity()
            } else {
                updateAdapter(bills)
            }
        }

        // The adapter stays null until bills first arrive; updateAdapter then reads the latest
        // balance value itself. Setting the adapter again makes new rows, as the balance row's
        // layout is picked when the row is made.
        billsViewModel.balance.observe(viewLifecycleOwner) { balance ->
            adapter?.balance = balance
            billsRecyclerView.adapter = adapter
        }

        // An error already held when this view starts observing was shown to an earlier view.
        val shownError = billsViewModel.billsError.value
        billsViewModel.billsError.observe(viewLifecycleOwner) { error ->
            if (error !== shownError && error !is NetworkError) {
                showSolmenixDialog(
                    SolmenixDialog.DialogValues(
                        R.string.error,
                        R.string.load_bills_error
                    )
                )
            }
        }
    }

    private fun addViewListeners() {
        swipeRefresh.apply {
            setOnRefreshListener {
                // A swipe always bypasses the cache.
                billsViewModel.updateBills(true)
            }
        }
    }

    private fun updateAdapter(bills: List<Bill>) {
        billsRecyclerView.isVisible = true
        noActivityView.isVisible = false
        // The balance is read here because the balance observer does nothing while the adapter is
        // null; it may still be null when no balance has been posted.
        adapter = BillsAdapter(
            balance = billsViewModel.balance.value,
            bills = bills,
            listener = this
        )
        billsRecyclerView.adapter = adapter
    }

    private fun updateNoActivity() {
        billsRecyclerView.isVisible = false
        noActivityView.isVisible = true
    }
}
