/*
 * Shows a form for adding a payment card and lets the user pick one of two billing addresses: the
 * account address loaded through the view model, or a new address passed in the fragment
 * arguments. Address loading runs on view creation, on resume and on reload requests. LiveData
 * observers fill in the two address boxes and restyle them whenever the selected address changes.
 * Submitting from the keyboard action or the button checks every field, and only when all are
 * present builds a NewPaymentCard, logs an analytics event and hands the card to the coordinator.
 */
package com.solmenix.cxr.payments.addcard

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.model.NewPaymentCard
import com.solmenix.cxr.network.model.BillingAddress
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.NetworkError
import com.solmenix.cxr.payments.PaymentsCoordinator
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.utils.customSoftKeyboardAction
import com.solmenix.cxr.utils.showSolmenixDialog
import com.solmenix.cxr.utils.ReloadableFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.stripe.android.view.CardInputWidget
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class AddPaymentCardFragment : Fragment(), ReloadableFragment {

    private val coordinator: PaymentsCoordinator by inject()
    private val analytics: AppAnalytics by inject()
    private val addPaymentCardViewModel: AddPaymentCardViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_add_payment_card, container, false)

    /**
     * Stays null when the layout has no card input widget, and every use goes through a safe call,
     * so validation and selection styling are skipped in that case.
     */
    private var cardInputWrapper: MaterialCardDetailsWidget? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The wrapper is built only if the card widget exists in the inflated layout.
        cardInputWrapper = if (requireView().findViewById<CardInputWidget>(R.id.cardDetailsInput) != null)
            MaterialCardDetailsWidget(
                requireView().findViewById<CardInputWidget>(R.id.cardDetailsInput),
                requireView().findViewById<TextView>(R.id.cardDetailsInputErrorText),
                arrayOf<View>(
                    requireView().findViewById<TextInputEditText>(R.id.nameOnCardEditText),
                    requireView().findViewById<Button>(R.id.addAddressButton),
                    requireView().findViewById<Button>(R.id.addCardButton)
                )
            ) else null

        cardInputWrapper?.setSelected(true)
        // Values may be posted here before the observers below are attached, but LiveData hands an
        // active observer the latest value, so none are missed.
        loadBillingAddresses()
            observeViewModel()
            addListeners()
    }

    override fun onResume() {
        super.onResume()
        // Because the account address is requested only while it is missing, returning to the
        // screen retries a load that failed earlier.
        loadBillingAddresses()
    }

    override fun reloadRequested() {
        loadBillingAddresses()
    }

    private fun loadBillingAddresses() {
        // The account address is requested only while it has not arrived, so each call to
        // loadBillingAddresses retries a missing load.
        if (addPaymentCardViewModel.standardBillingAddress.value == null) {
            addPaymentCardViewModel.loadBillingAddress()
        }
        val newBillingAddress = arguments?.getParcelable<BillingAddress>(NEW_ADDRESS)
        if (newBillingAddress != null) {
            // The new address is auto-selected only the first time it is posted, so if the user
            // later picks the account address, that choice survives later resumes.
            val isFirstTime = addPaymentCardViewModel.newBillingAddress.value == null
            addPaymentCardViewModel.newBillingAddress.postValue(newBillingAddress)
            if (isFirstTime) {
                addPaymentCardViewModel.setSelectedAddress(newBillingAddress)
            }
        }
    }

    private fun addListeners() {
        // The keyboard action and the button both submit through addCard, so they share the same
        // checks.
        requireView().findViewById<TextInputEditText>(R.id.nameOnCardEditText).customSoftKeyboardAction {
            addCard()
        }
        requireView().findViewById<Button>(R.id.addCardButton).setOnClickListener {
            addCard()
        }
        requireView().findViewById<Button>(R.id.addAddressButton).setOnClickListener {
            analytics.trackEvent(AnalyticsEvent.Payment.SelectUseDifferentAddress())
            // The activity check stops navigation if the fragment is no longer attached.
            activity?.let { coordinator.showAddNewBillingAddress(it) }
        }
        requireView().findViewById<TextInputEditText>(R.id.nameOnCardEditText)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

                // Clears the name error that addCard sets as soon as the user edits the name.
                override fun afterTextChanged(p0: Editable?) {
                    requireView().findViewById<TextInputLayout>(R.id.nameOnCardTextInputLayout).error =
                        null
                }
            })

        // The default checkbox is usable only while remember is checked. addCard also combines
        // default with remember, because a disabled box can still hold an earlier check. For
        // example, remember off and default checked saves the card with default false.
        requireView().findViewById<CheckBox>(R.id.rememberCardDetailsCheckbox).setOnClickListener {
            requireView().findViewById<CheckBox>(R.id.useAsDefaultCheckbox).isEnabled =
                requireView().findViewById<CheckBox>(R.id.rememberCardDetailsCheckbox).isChecked
        }

        // Tapping a box selects its address. If that address has not arrived yet, an error dialog
        // shows instead.
        requireView().findViewById<View>(R.id.billingAddressNew).setOnClickListener {
            addPaymentCardViewModel.newBillingAddress.value?.let {
                addPaymentCardViewModel.setSelectedAddress(it)
            } ?: showSolmenixDialog(unknownErrorDialogValues)
        }
        requireView().findViewById<View>(R.id.billingAddressAccount).setOnClickListener {
            addPaymentCardViewModel.standardBillingAddress.value?.let {
                addPaymentCardViewModel.setSelectedAddress(it)
            } ?: showSolmenixDialog(loadingErrorDialogValues)
        }
    }

    fun observeViewModel() {
        addPaymentCardViewModel.standardBillingAddress.observe(viewLifecycleOwner) { billingAddress ->
            requireView().findViewById<View>(R.id.billingAddressAccount)
                .findViewById<TextView>(R.id.accountBillingAddressValue).text =
                billingAddress.getFullAddress()
            // The account address is selected only when no new address exists, so a new address
            // from the arguments wins even if the account address arrives later.
            if (addPaymentCardViewModel.newBillingAddress.value == null) {
                addPaymentCardViewModel.setSelectedAddress(billingAddress)
            }
        }
        addPaymentCardViewModel.newBillingAddress.observe(viewLifecycleOwner) { billingAddress ->
            requireView().findViewById<View>(R.id.billingAddressNew).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.billingAddressNew)
                .findViewById<TextView>(R.id.accountBillingAddressLabel).text =
                billingAddress.address1
            requireView().findViewById<View>(R.id.billingAddressNew)
                .findViewById<TextView>(R.id.accountBillingAddressValue).text =
                billingAddress.getFullAddress()
        }
        addPaymentCardViewModel.errorData.observe(viewLifecycleOwner) {
            // A NetworkError shows the generic error dialog, and any other error shows the
            // loading-error dialog.
            if (it !is NetworkError) showSolmenixDialog(loadingErrorDialogValues)
            else showSolmenixDialog(unknownErrorDialogValues)
        }
        // Each change of selection restyles both address boxes through toggleSelection.
        addPaymentCardViewModel.selectedBillingAddress.observe(viewLifecycleOwner) { billingAddress ->
            toggleSelection(billingAddress)
        }
    }


    private fun addCard() {
        val card = requireView().findViewById<CardInputWidget>(R.id.cardDetailsInput)?.card
        val selectedAddress = addPaymentCardViewModel.selectedBillingAddress.value
        val nameOnCard =
            requireView().findViewById<TextInputEditText>(R.id.nameOnCardEditText)?.text?.toString()
        val remember = requireView().findViewById<CheckBox>(R.id.rememberCardDetailsCheckbox)?.isChecked
        val default = requireView().findViewById<CheckBox>(R.id.useAsDefaultCheckbox)?.isChecked
        // The name error is set before the submit check, so a blank name is flagged even when
        // other fields are also missing.
        requireView().findViewById<TextInputLayout>(R.id.nameOnCardTextInputLayout)?.error =
            if (nameOnCard.isNullOrEmpty()) getString(R.string.card_name_error) else null
        // The wrapper's validate runs on every attempt. Whether the card is submitted depends only
        // on the condition below.
        cardInputWrapper?.validate()
        // The card, the selected address, a non-empty name and both checkbox states must all be
        // present, or the submit does nothing.
        if (card != null && selectedAddress != null && !nameOnCard.isNullOrEmpty() && remember != null && default != null) {
            // Card parts that come back null are replaced by an empty string or 0.
            val newCard = NewPaymentCard(
                nameOnCard,
                card.number ?: "",
                card.expMonth ?: 0,
                card.expYear ?: 0,
                card.cvc ?: "",
                selectedAddress,
                remember,
                default && remember
            )
            // Only the last four digits are sent to analytics, or an empty string if they are
            // null.
            analytics.trackEvent(AnalyticsEvent.Payment.SubmitNewCard(card.last4 ?: ""))
            activity?.let {
                coordinator.makeAPaymentFromNewCard(it, newCard)
            }
        }
    }

    private fun toggleSelection(billingAddress: BillingAddress) {
        // The new box is chosen by equality with the new address. If the new address equals the
        // account address, selecting either one highlights the new box.
        val isNew = billingAddress == addPaymentCardViewModel.newBillingAddress.value
        requireView().findViewById<View>(R.id.billingAddressNew)?.let {
            changeSelectedView(
                it,
                isNew
            )
        }
        changeSelectedView(
            requireView().findViewById<View>(R.id.billingAddressAccount),
            !isNew
        )
    }

    /**
     * A selected box gets a green outline, a check icon on its label and green label text. An
     * unselected box gets a grey outline, no icon and dark gray text. Nothing changes when there
     * is no activity.
     */
    private fun changeSelectedView(view: View, isSelected: Boolean) {
        activity?.let {
            view.background =
                it.getDrawable(if (isSelected) R.drawable.green_outline_box else R.drawable.grey_outline_box)
            val label = view.findViewById<TextView>(R.id.accountBillingAddressLabel)
            label.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                if (isSelected) R.drawable.check_green_circle else 0,
                0
            )
            label.setTextColor(ContextCompat.getColor(it, if (isSelected) R.color.solmenixGreen else R.color.darkGray))
        }
    }

    companion object {
        private val unknownErrorDialogValues = SolmenixDialog.DialogValues(
            R.string.generic_error_title,
            R.string.generic_error_message
        )

        private val loadingErrorDialogValues = SolmenixDialog.DialogValues(
            R.string.error,
           R.string.add_card_loading_error
        )

        /**
         * This key is shared by newInstance, which writes the address, and loadBillingAddresses,
         * which reads it.
         */
        const val NEW_ADDRESS = "NewBillingAddress"

        /**
         * Calling this without an address gives a fragment that offers only the account address
         * until one is passed in.
         */
        fun newInstance(newBillingAddress: BillingAddress? = null): AddPaymentCardFragment {
            val fragment = AddPaymentCardFragment()
            fragment.arguments = Bundle().apply {
                // A null address is stored as null, so loadBillingAddresses treats it as no new
                // address.
                putParcelable(NEW_ADDRESS, newBillingAddress)
            }
            return fragment
        }

        /**
         * A fixed tag string for this fragment, held alongside the other constants.
         */
        const val Tag = "AddPaymentCardFragment"
    }
}
