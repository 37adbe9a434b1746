/*
 * Shows the user's saved payment cards in a list so they can pay with one, add a new card, pick
 * Google Pay, or remove cards in edit mode. Taps on list rows and the toolbar come back through
 * the adapter and app-bar listener callbacks, and are passed to PaymentsCoordinator along with the
 * hosting activity. Cards, loading flags, errors and the edit-mode flag live in
 * SelectCardViewModel. The fragment asks it to update on creation, when shown again, on
 * pull-to-refresh and on reload. It mirrors the view model's LiveData into the list, the spinner,
 * the refresh indicator and dialogs.
 */
package com.solmenix.cxr.payments.selectcard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.model.SavedPaymentMethod
import com.solmenix.cxr.network.model.NetworkError
import com.solmenix.cxr.payments.PaymentsCoordinator
import com.solmenix.cxr.utils.SolmenixAppBarLayout
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.utils.ReloadableFragment
import com.solmenix.cxr.utils.showSolmenixDialog
import kotlinx.android.synthetic.main.fragment_select_card.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class SelectCardFragment : Fragment(), ReloadableFragment, SelectCardAdapter.Listener,
    SolmenixAppBarLayout.Listener {

    companion object {
        private const val EXTRA_SHOW_GOOGLE_PAY = "showGooglePay"
        var Tag: String = "SelectCardFragment"
            private set

        /**
         * Stores the Google Pay flag in the arguments so onCreate can read it back. A fragment
         * built without this factory falls back to false.
         */
        fun newInstance(showGooglePay: Boolean) = SelectCardFragment().apply {
            val args = Bundle()
            args.putBoolean(EXTRA_SHOW_GOOGLE_PAY, showGooglePay)
            arguments = args
        }
    }

    private var showGooglePay = false
    private val coordinator: PaymentsCoordinator by inject()
    private val analytics: AppAnalytics by inject()
    /**
     * The view model outlives the view, so the edit-mode flag kept here survives when the view is
     * destroyed and rebuilt.
     */
    private val selectCardViewModel: SelectCardViewModel by viewModel()
    private var adapter: SelectCardAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both missing arguments and a missing key give false.
        showGooglePay = arguments?.getBoolean(EXTRA_SHOW_GOOGLE_PAY, false) ?: false
        selectCardViewModel.update()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_select_card, container, false)

    /**
     * Fires when a fragment transaction hides or shows this fragment, not on first creation.
     * Showing it again fetches fresh cards.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            selectCardViewModel.update()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appBar.listener = this
        // A new adapter is built for each view. It takes its edit mode from the view model, so a
        // rebuilt view keeps the mode it had.
        adapter = SelectCardAdapter(this, showGooglePay).apply {
            isInEditMode = this@SelectCardFragment.selectCardViewModel.isInEditMode
        }
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        // Only edit mode needs the icon changed here; otherwise the toolbar keeps whatever icon
        // its layout gives it.
        if (selectCardViewModel.isInEditMode) toggleModes(true)
        observeViews()
        observeViewModel()
    }

    override fun reloadRequested() {
        selectCardViewModel.update()
    }

    private fun observeViews() {
        swipeRefresh.setOnRefreshListener {
            selectCardViewModel.update()
        }
    }

    private fun toggleModes(isEditMode: Boolean) {
        appBar.changePrimaryButtonIcon(
            when (isEditMode) {
                true -> R.drawable.ic_menu_done
                false -> R.drawable.ic_menu_edit
            },
            true
        )
    }

    private fun observeViewModel() {
        // Observers are tied to the view's lifecycle, so they stop when the view is destroyed and
        // are added again on the next onViewCreated.
        selectCardViewModel.isLoading.observe(viewLifecycleOwner, {
            if (it) {
                recyclerView.visibility = View.GONE
                loadingSpinner.visibility = View.VISIBLE
                loadingSpinner.playAnimation()
            } else {
                recyclerView.visibility = View.VISIBLE
                loadingSpinner.visibility = View.INVISIBLE
                loadingSpinner.cancelAnimation()
            }
        })
        selectCardViewModel.isUpdating.observe(viewLifecycleOwner, {
            swipeRefresh.isRefreshing = it
        })
        selectCardViewModel.paymentCards.observe(viewLifecycleOwner, {
            // Replaces the whole list and redraws every row, so the adapter never holds stale
            // cards.
            adapter?.cards = it
            adapter?.notifyDataSetChanged()
        })
        selectCardViewModel.loadError.observe(viewLifecycleOwner, {
            // A NetworkError shows the offline dialog; any other error type shows the generic one.
            when (it) {
                is NetworkError -> showSolmenixDialog(
                    SolmenixDialog.DialogValues(
                        title =  R.string.offline_error_title,
                        message = R.string.offline_error_message
                    )
                )
                else -> showSolmenixDialog(
                    SolmenixDialog.DialogValues(
                        title =  R.string.generic_error_title,
                        message = R.string.generic_error_message
                    )
                )
            }
        })
        selectCardViewModel.deleteCardError.observe(viewLifecycleOwner, {
            showSolmenixDialog(
                title = getString(R.string.error),
                message = getString(R.string.delete_card_error_message),
                primaryCTA = getString(R.string.ok),
                lottieResId = R.raw.lottie_popup_error
            )
        })
    }

    override fun onAddNewCardClicked() {
        analytics.trackEvent(AnalyticsEvent.Payment.SelectAddNewCard())
        // run only executes when the fragment is still attached to an activity; otherwise the tap
        // does nothing.
        activity?.run { coordinator.addNewPaymentCard(this) }
    }

    override fun onCardSelected(selectedCard: SavedPaymentMethod) {
        activity?.run { coordinator.makeAPayment(this, selectedCard) }
    }

    override fun googlePaySelected() {
        analytics.trackEvent(AnalyticsEvent.Payment.SelectCardScreenGooglePay())
        activity?.run { coordinator.googlePaySelectedFromSelectCard(this) }
    }

    override fun onToolbarPrimaryButtonClicked() {
        // The adapter flips its own mode and returns the new value; with no adapter the mode
        // becomes false. Storing it in the view model lets it outlive the view.
        val isEditMode = adapter?.toggleEditMode() ?: false
        selectCardViewModel.isInEditMode = isEditMode
        toggleModes(isEditMode)
    }

    override fun onRemoveCard(selectedCard: SavedPaymentMethod) {
        showSolmenixDialog(
            title = getString(R.string.please_confirm),
            message = String.format(
                getString(R.string.are_you_sure_card_remove),
                selectedCard.last4Digits()
            ),
            primaryCTA = getString(R.string.yes),
            secondaryCTA = getString(android.R.string.cancel),
            lottieResId = R.raw.lottie_payments_error,
            listener = object : SolmenixDialog.SolmenixDialogListener {
                override fun onPrimaryClicked(dialog: SolmenixDialog) {
                    // Turns on the pull-to-refresh indicator before the delete starts, so the list
                    // shows progress while it runs. postValue applies the change on the main
                    // thread later, not at once.
                    selectCardViewModel.isUpdating.postValue(true)
                    selectCardViewModel.deleteCard(selectedCard)
                    dialog.dismiss()
                }

                override fun onSecondaryClicked(dialog: SolmenixDialog) {
                    dialog.dismiss()
                }
            }
        )
    }
}
