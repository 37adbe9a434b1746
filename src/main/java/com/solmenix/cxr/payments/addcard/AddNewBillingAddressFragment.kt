/*
 * Collects a billing address for a new payment card, either by looking up a postcode and picking a
 * result from a dropdown, or by typing the fields by hand. Text watchers copy each input into
 * AddressLookUpViewModel. Its LiveData streams for lookup results, lookup errors and form validity
 * then drive the dropdown, the error messages and whether the add button is enabled. Picking a
 * dropdown entry writes its values into the manual fields, and those writes reach the view model
 * through the same watchers. On submit, a valid form is read back from the views into a
 * BillingAddress and handed to PaymentsCoordinator together with the host activity.
 */
package com.solmenix.cxr.payments.addcard

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.network.model.Address
import com.solmenix.cxr.network.model.BillingAddress
import com.solmenix.cxr.network.model.NetworkError
import com.solmenix.cxr.payments.PaymentsCoordinator
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.customSoftKeyboardAction
import com.solmenix.cxr.utils.hideKeyboard
import com.solmenix.cxr.utils.showConnectionError
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

class AddNewBillingAddressFragment : Fragment() {

    /**
     * Resolved from Koin on first use rather than when the fragment is constructed, as is the
     * analytics dependency below.
     */
    private val coordinator by lazy {
        getKoin().get<PaymentsCoordinator>()
    }
    private val analytics by lazy {
        getKoin().get<AppAnalytics>()
    }
    /**
     * Obtained lazily through Koin, so the view model only exists once the first listener or
     * observer touches it.
     */
    private val addressLookUpViewModel: AddressLookUpViewModel by lazy {
        getViewModel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_billing_address, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val addBillingAddressButton = requireView().findViewById<SolmenixButton>(R.id.addBillingAddressButton)
        // The button starts disabled and is only enabled when the isFormValid observer emits true.
        addBillingAddressButton.isEnabled = false
        observeViewModel()
        addListeners()
    }

    private fun addListeners() {
        requireView().findViewById<ImageButton>(R.id.lookUpAddressButton).setOnClickListener {
            searchAddresses()
        }
        // The manual-entry container is visible only while the box is checked. The analytics event
        // fires on checking, not on unchecking.
        requireView().findViewById<CheckBox>(R.id.addAddressManuallyCheckBox).setOnCheckedChangeListener { checkBox, _ ->
            requireView().findViewById<LinearLayout>(R.id.billingAddressInputHolder).visibility = if (checkBox.isChecked) View.VISIBLE else View.GONE
            if (checkBox.isChecked) {
                analytics.trackEvent(AnalyticsEvent.Payment.SelectEnterAddressManually())
            }
        }
        requireView().findViewById<AppCompatSpinner>(R.id.addressesDropDownList).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The chosen spinner item is matched back to an Address by summaryLine equality,
                // and the first match wins if summary lines repeat. If the list is null or nothing
                // matches, the fields are left unchanged.
                val selectedSummaryLine = parent.getItemAtPosition(position)
                addressLookUpViewModel.addressLookUpList.value?.find { it.summaryLine == selectedSummaryLine }?.let {
                    fillWithSelectedAddress(it)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        requireView().findViewById<SolmenixButton>(R.id.addBillingAddressButton).setOnClickListener {
            addAddress()
        }
        requireView().findViewById<TextInputEditText>(R.id.postcodeLookUpEditText).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Every change stores the whole current text, so the view model always holds
                    // the field's full contents rather than deltas.
                    addressLookUpViewModel.postCodeLookUp = s.toString()
                }
            }
        )
        requireView().findViewById<TextInputEditText>(R.id.addressLineOneEditText).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    addressLookUpViewModel.addressOne = s.toString()
                }
            }
        )
        requireView().findViewById<TextInputEditText>(R.id.addressTownEditText).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    addressLookUpViewModel.addressTown = s.toString()
                }
            }
        )
        requireView().findViewById<TextInputEditText>(R.id.addressPostcodeTwoEditText).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    addressLookUpViewModel.addressPostcode = s.toString()
                }
            }
        )
        // The keyboard action on the lookup field runs the same search as the lookup button. The
        // action on the postcode field below submits the form, just like the add button.
        requireView().findViewById<TextInputEditText>(R.id.postcodeLookUpEditText).customSoftKeyboardAction {
            searchAddresses()
        }
        requireView().findViewById<TextInputEditText>(R.id.addressPostcodeTwoEditText).customSoftKeyboardAction {
            addAddress()
        }
    }

    private fun observeViewModel() {
        // Each new result list shows the dropdown container, replaces the adapter and opens the
        // dropdown with performClick, so the user is prompted to choose straight away. The work is
        // skipped while the fragment has no activity.
        addressLookUpViewModel.addressLookUpList.observe(viewLifecycleOwner, Observer { addresses ->
            activity?.let {
                requireView().findViewById<TextInputLayout>(R.id.selectAddressSpinner).visibility = View.VISIBLE
                val adapter = AddressesDropDownListAdapter(getString(R.string.select_address), addresses, it)
                requireView().findViewById<AppCompatSpinner>(R.id.addressesDropDownList).adapter = adapter
                requireView().findViewById<AppCompatSpinner>(R.id.addressesDropDownList).performClick()
            }
        })

        // A NetworkError shows the generic connection error. Any other error type is shown as an
        // invalid postcode on the lookup field.
        addressLookUpViewModel.addressLookUpError.observe(viewLifecycleOwner, Observer { error ->
            if (error is NetworkError) {
                showConnectionError()
            } else {
                requireView().findViewById<TextInputLayout>(R.id.postcodeTextLayout).error = getString(R.string.postcode_look_up_invalid)
            }
        })

        addressLookUpViewModel.isFormValid.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<SolmenixButton>(R.id.addBillingAddressButton).isEnabled = it
        })
    }

    private fun searchAddresses() {
        // postCodeLookUp is only filled by the text watcher, so an untouched or cleared field is
        // rejected here without calling the view model. Otherwise the keyboard is hidden and any
        // earlier error is cleared before the lookup starts.
        if (addressLookUpViewModel.postCodeLookUp.isEmpty()) {
            requireView().findViewById<TextInputLayout>(R.id.postcodeTextLayout).error = getString(R.string.postcode_empty)
        } else {
            requireView().findViewById<AppCompatSpinner>(R.id.addressesDropDownList).hideKeyboard()
            requireView().findViewById<TextInputLayout>(R.id.postcodeTextLayout).error = ""
            addressLookUpViewModel.lookUpAddress()
        }
    }

    private fun addAddress() {
        // Comparing with true treats a null value, meaning validity has not been emitted yet, as
        // invalid.
        if (addressLookUpViewModel.isFormValid.value == true) {
            analytics.trackEvent(AnalyticsEvent.Payment.SelectAddAddress())
            // The address is built from the current view text, not from the view model's copies.
            // Nothing is sent if the fragment is detached.
            activity?.let { coordinator.addNewAddressToNewPaymentCard(it, getBillingAddress()) }
        } else {
            showErrors()
        }
    }

    private fun showErrors() {
        // Only line one, town and postcode are checked. A filled field gets a null error, which
        // clears any message left from an earlier attempt.
        requireView().findViewById<TextInputLayout>(R.id.addressLineOneTextLayout).error =
            if (requireView().findViewById<TextInputEditText>(R.id.addressLineOneEditText).text.isNullOrEmpty()) getString(R.string.address_line_one_empty) else null
        requireView().findViewById<TextInputLayout>(R.id.addressTownTextLayout).error =
            if (requireView().findViewById<TextInputEditText>(R.id.addressTownEditText).text.isNullOrEmpty()) getString(R.string.address_town_empty) else null
        requireView().findViewById<TextInputLayout>(R.id.addressPostcodeTwoTextLayout).error =
            if (requireView().findViewById<TextInputEditText>(R.id.addressPostcodeTwoEditText).text.isNullOrEmpty()) getString(R.string.postcode_empty) else null
    }

    private fun fillWithSelectedAddress(selectedAddress: Address) {
        // Each setText fires the watchers for line one, town and postcode, so the view model and
        // the form validity update as if the user had typed. County has no watcher and only
        // reaches the BillingAddress read from the views.
        requireView().findViewById<TextInputEditText>(R.id.addressLineOneEditText).setText(selectedAddress.addressLineOne)
        requireView().findViewById<TextInputEditText>(R.id.addressTownEditText).setText(selectedAddress.postTown)
        requireView().findViewById<TextInputEditText>(R.id.addressCountyEditText).setText(selectedAddress.county)
        requireView().findViewById<TextInputEditText>(R.id.addressPostcodeTwoEditText).setText(selectedAddress.postcode)
    }

    /**
     * The constructor arguments are positional, and the first and sixth are always null here. Line
     * two becomes null when blank, so "  " is sent as null, while county is passed as its text
     * even when that text is empty.
     */
    private fun getBillingAddress() = BillingAddress(
        null,
        requireView().findViewById<TextInputEditText>(R.id.addressLineOneEditText).text.toString(),
        if (requireView().findViewById<TextInputEditText>(R.id.addressLineTwoEditText).text.isNullOrBlank()) {
            null
        } else {
            requireView().findViewById<TextInputEditText>(R.id.addressLineTwoEditText).text.toString()
        },
        requireView().findViewById<TextInputEditText>(R.id.addressTownEditText).text.toString(),
        requireView().findViewById<TextInputEditText>(R.id.addressCountyEditText).text.toString(),
        null,
        requireView().findViewById<TextInputEditText>(R.id.addressPostcodeTwoEditText).text.toString()
    )

    /**
     * Tag gives callers a fixed label for this fragment, and newInstance creates it with no
     * arguments.
     */
    companion object {
        const val Tag = "AddNewBillingAddressFragment"
        fun newInstance() = AddNewBillingAddressFragment()
    }
}
