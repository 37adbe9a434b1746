/*
 * Shows the profile screen as a RecyclerView whose adapter is rebuilt from the view model's
 * sections every time a load reports success. onViewCreated sets the layout manager, starts
 * fetchData, hooks pull-to-refresh to refreshData, then observes the loaded and error LiveData for
 * the view's lifetime. Both outcomes stop the refresh spinner, and an error also opens a dialog.
 * The fragment hands itself to the adapter as YourProfileListener, so row taps come back here and
 * go to the coordinator with the host activity, while row value text is read from the view model.
 */
package com.solmenix.cxr.yourprofile.main

import android.os.Bundle
import android.text.SpannedString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.utils.ReloadableFragment
import com.solmenix.cxr.utils.showSolmenixDialog
import com.solmenix.cxr.yourprofile.YourProfileCoordinator
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class YourProfileFragment : Fragment(), ReloadableFragment, YourProfileListener {

    companion object {
        const val Tag = "YourProfileFragment"
        fun newInstance() = YourProfileFragment()
    }

    /**
     * Koin's inject is lazy, so the coordinator is resolved on the first row tap, not when the
     * fragment is created.
     */
    private val coordinator: YourProfileCoordinator by inject()

    /**
     * Koin's viewModel ties this to the fragment's ViewModelStore, so loaded data and LiveData
     * values outlive view recreation.
     */
    private val yourProfileViewModel: YourProfileViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_your_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val linearLayoutManager = LinearLayoutManager(context)
        requireView().
            findViewById<RecyclerView>(R.id.yourProfileRecyclerView).layoutManager = linearLayoutManager

        // Starting the fetch before observing loses nothing, because LiveData hands its latest
        // value to an observer once the view lifecycle becomes active.
        yourProfileViewModel.fetchData()
        addViewListeners()
        observeViewModel()
    }

    /**
     * Uses fetchData, the same call as the first load, not refreshData as the swipe gesture does.
     */
    override fun reloadRequested() {
        yourProfileViewModel.fetchData()
    }

    /**
     * Does nothing when the fragment is detached and activity is null. A row that needs a
     * view-model value also does nothing while that value is null; for example, PASSWORD with
     * emailAddress null opens nothing. Rows with no case here, such as ACCOUNT_NAME and the
     * headers, fall into else and ignore taps.
     */
    override fun itemClicked(item: YourProfileSectionItem) {
        activity?.let {
            when (item) {
                YourProfileSectionItem.EMAIL -> yourProfileViewModel.emailAddress?.let { emailAddress ->
                    coordinator.onChangeEmailSelected(it, emailAddress)
                }
                YourProfileSectionItem.CONTACT_NUMBER -> coordinator.onContactNumberSelected(it)
                YourProfileSectionItem.PASSWORD -> yourProfileViewModel.emailAddress?.let { emailAddress ->
                    coordinator.onPasswordSelected(it, emailAddress)
                }
                YourProfileSectionItem.BILLING_ADDRESS -> yourProfileViewModel.billingAddress?.let { billingAddress ->
                    coordinator.onBillingAddressSelected(it, billingAddress)
                }
                else -> { }
            }
        }
    }

    /**
     * Maps a null from the view model to an empty string, so the adapter always gets non-null
     * text.
     */
    override fun getItemValueText(item: YourProfileSectionItem): String =
        yourProfileViewModel.getItemValueText(item) ?: ""

    /**
     * Shows a fixed help message in a dialog. Both callbacks only dismiss it, and nothing is shown
     * if context is null.
     */
    override fun accountNameHelpClicked() {
        context?.let {
            SolmenixDialog.newInstance(
                it.getString(R.string.changing_name),
                SpannedString(it.getText(R.string.changing_name_message)),
                it.getString(R.string.close),
                null,
                listener = object : SolmenixDialog.SolmenixDialogListener {
                    override fun onPrimaryClicked(dialog: SolmenixDialog) {
                        dialog.dismiss()
                    }

                    override fun onSecondaryClicked(dialog: SolmenixDialog) {
                        dialog.dismiss()
                    }
                }
            ).show(
                childFragmentManager,
                SolmenixDialog.tag
            )
        }
    }

    private fun addViewListeners() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    yourProfileViewModel.refreshData()
                }
            })
    }

    /**
     * Both observers use viewLifecycleOwner, so they are removed when the view is destroyed and
     * are not stacked when it is recreated.
     */
    private fun observeViewModel() {
        yourProfileViewModel.getDataLoaded().observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(dataLoaded: Boolean) {
                // A false value is ignored, so the spinner keeps running until a true value or an
                // error arrives.
                if (dataLoaded) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                        false

                    // Builds a new adapter from freshly generated sections on every successful
                    // load instead of updating the existing one.
                    requireView().
                        findViewById<RecyclerView>(R.id.yourProfileRecyclerView).adapter =
                            YourProfileAdapter(yourProfileViewModel.generateSections(),
                                this@YourProfileFragment)
                }
            }
        })

        yourProfileViewModel.getDataError().observe(viewLifecycleOwner,
            object : Observer<SolmenixError?> {
                override fun onChanged(dataError: SolmenixError?) {
                    // A null error is ignored. A non-null one stops the spinner and shows one
                    // dialog per emitted value.
                    dataError?.let {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                            false
                        showError()
                    }
                }
            })
    }

    private fun showError() {
        // No secondary button text is passed, but both callbacks dismiss the dialog anyway.
        showSolmenixDialog(
            title = getString(R.string.error),
            message = getString(R.string.your_profile_loading_error),
            primaryCTA = getString(R.string.ok),
            listener = object : SolmenixDialog.SolmenixDialogListener {
                override fun onPrimaryClicked(dialog: SolmenixDialog) {
                    dialog.dismiss()
                }

                override fun onSecondaryClicked(dialog: SolmenixDialog) {
                    dialog.dismiss()
                }
            }
        )
    }
}
