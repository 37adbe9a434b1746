/*
 * Runs a moving-out report form that collects a moving-out date, the old supply address, meter
 * readings, a new address and new-occupant details, and sends them as one text description. The
 * user works down the form and each step reveals the next section: a chosen date shows the address
 * section, a settled old address shows the meter-read section, and completed readings show the
 * new-address section. Address lookups go through one shared lookup view model, and the
 * foundOldAddress flag decides which of the two address dropdowns receives the results. After any
 * field, checkbox or dropdown changes, allFieldsCompleted runs again and enables or disables
 * submit. Submit builds the description string in allFieldsValues and hands it to the report view
 * model, whose loading, error and success LiveData this fragment observes.
 */
package com.solmenix.cxr.reportproblem

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData

import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.meterread.MeterReadFragment
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.NetworkError
import com.solmenix.cxr.payments.PaymentSummaryViewModel
import com.solmenix.cxr.payments.addcard.AddressLookUpViewModel
import com.solmenix.cxr.payments.addcard.AddressesDropDownListAdapter
import com.solmenix.cxr.utils.SolmenixAppBarLayout
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.NewInstanceFragmentException
import com.solmenix.cxr.utils.customSoftKeyboardAction
import com.solmenix.cxr.utils.hideKeyboard
import com.solmenix.cxr.utils.showSolmenixDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.util.Calendar
import java.util.Date

import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * The fragment must be created through newInstance, because onCreate throws when the subject
 * argument is missing. Most view work uses requireView(), so every listener and observer here must
 * run only while the view exists.
 */
class MovingHomeMessageFragment : Fragment() {
    /**
     * Koin resolves these dependencies lazily on first use, so none of them is looked up before
     * the fragment touches it.
     */
    private val coordinator by lazy { getKoin().get<MainCoordinator>() }
    private val analytics by lazy { getKoin().get<AppAnalytics>() }
    /**
     * The three view models come from Koin's getViewModel on this fragment. Each is created on
     * first access and then reused for the rest of the fragment's life.
     */
    private val reportProblemViewModel by lazy { getViewModel<ReportProblemViewModel>() }
    private val paymentSummaryViewModel by lazy { getViewModel<PaymentSummaryViewModel>() }
    private val addressLookupViewModel by lazy { getViewModel<AddressLookUpViewModel>() }

    /**
     * Counts every register reading received from the child meter-read fragment across all
     * submissions. The meter observer compares this total with the number of registers the child
     * expects.
     */
    private var numberOfReadingsSubmitted = 0
    /**
     * Set only by the yes and no buttons. When true, the moving-out address in the description
     * comes from the account's supply address, and the address-completion checks in
     * allFieldsCompleted are skipped.
     */
    private var supplyAddressCorrect = false
    /**
     * Chooses which dropdown gets address-lookup results: false sends them to the moving-out
     * supply dropdown, true sends them to the new-address dropdown. Editing the first postcode
     * field sets it back to false.
     */
    private var foundOldAddress = false

    /**
     * The child fragment is created together with this fragment. Its meterReadViewModel and
     * fragmentHeight are observed in onViewCreated.
     */
    private var meterReadFragment = MeterReadFragment.newInstance()
    /**
     * Changes to true once the submitted reading count equals the expected count. That shows the
     * new-address section and adds a meter line to the description.
     */
    private var meterReadsSubmitted = MutableLiveData(false)
    /**
     * Grows by one "Fuel rate: value, " entry per register submitted. Each entry keeps its
     * trailing comma and space.
     */
    private var meterReadsSubmissionString = ""

    companion object {
        /**
         * Bundle key for the subject. It is written in newInstance and read in onCreate and in the
         * success observer.
         */
        private const val ArgSubject = "subject"
        val Tag: String = MovingHomeMessageFragment::class.java.simpleName

        /**
         * Stores the subject with putSerializable. onCreate can still read it with getString,
         * because the stored object is a String.
         */
        fun newInstance(subject: String) = MovingHomeMessageFragment().apply {
            arguments = Bundle()
            arguments?.putSerializable(ArgSubject, subject)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument throws instead of falling back to a default. The subject is kept on
        // the report view model for the header and the request.
        reportProblemViewModel.subject = arguments?.getString(ArgSubject) ?: throw NewInstanceFragmentException()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_report_message_moving_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.reporProblemSubject).text =
            reportProblemViewModel.subject
        // The date field behaves like a button: a touch-down opens the picker. The event is still
        // passed to the view's own onTouchEvent, so normal focus and touch handling continue.
        requireView().findViewById<AutoCompleteTextView?>(R.id.movingOutDateViewValue)?.apply {
            setText(view.context.getString(R.string.select_the_date))
            setOnTouchListener { v: View, event: MotionEvent? ->
                val action = event?.action
                if (action == MotionEvent.ACTION_DOWN) {
                    showDatePicker(v)
                }
                v.onTouchEvent(event)
            }
        }
        // The loaded value itself is ignored. Each emission relabels the address label and shows
        // supplyAddress from the payment view model.
        paymentSummaryViewModel.loadedAccount.observe(viewLifecycleOwner, { loaded ->
            requireView().findViewById<TextView>(R.id.accountBillingAddressLabel)?.apply {
                this.text = "Supply address"
            }
            requireView().findViewById<TextView>(R.id.accountBillingAddressValue)?.apply {
                this.text = paymentSummaryViewModel.supplyAddress
            }
        })
        // The child meter-read fragment is placed into its container before addViewModelObservers,
        // which reads meterReadFragment.meterReadViewModel.
        MovingOutMessageHelper.replaceMeterReadFragments(
            childFragmentManager,
            R.id.meterReadsFragment,
            meterReadFragment
        )
        // Listeners are attached before observers, so the sections that observers toggle already
        // have their click and text handlers.
        addViewListeners()
        addViewModelObservers()
        // The scroll view takes whatever pixel height the child reports, except MATCH_PARENT (-1).
        // For example, a report of 1200 sets the scroll view to 1200px, while -1 leaves it
        // unchanged.
        meterReadFragment.fragmentHeight.observe(viewLifecycleOwner, { height ->
            height.takeIf { it != ViewGroup.LayoutParams.MATCH_PARENT }?.apply {
                requireView().findViewById<NestedScrollView?>(R.id.scrollView)?.let { scrollView ->
                    val layoutParams = scrollView.layoutParams
                    layoutParams.height = height
                    scrollView.layoutParams = layoutParams
                }
            }
        })
    }

    /**
     * Connects the report view model's loading, error and success streams, the address-lookup
     * results and the child's meter submissions to this form. Every observer is tied to
     * viewLifecycleOwner, so each one stops when the view is destroyed.
     */
    private fun addViewModelObservers() {
        reportProblemViewModel.isLoading.observe(viewLifecycleOwner, { loading ->
            when (loading) {
                true -> requireView().findViewById<SolmenixButton>(R.id.submitButton).showLoading()
                // When loading ends, the button is re-enabled only if a description exists. The
                // description is set in the submit click handler, so it is non-empty after any
                // submit.
                false -> requireView()
                    .findViewById<SolmenixButton>(R.id.submitButton)
                    .hideLoading(reportProblemViewModel.description.isNotEmpty())
            }
        })
        reportProblemViewModel.requestError.observe(
            viewLifecycleOwner,
            ::showRequestError
        )
        // A successful send opens the confirmation screen with the original subject argument. This
        // happens only while an activity is attached, and false values do nothing.
        reportProblemViewModel.requestSuccess.observe(
            viewLifecycleOwner,
            { requestSuccess ->
                if (requestSuccess) {
                    activity?.let {
                        coordinator.showReportProblemConfirmation(
                            it,
                            arguments?.getString(ArgSubject),
                            true
                        )
                    }
                }
            })
        // The adapter takes the select-address prompt as its first entry, which is why both
        // dropdown listeners ignore position 0. One adapter is built per result list and given to
        // just one dropdown.
        addressLookupViewModel.addressLookUpList.observe(viewLifecycleOwner, { addresses ->
            val context = activity
            if (context != null) {
                val adapter = AddressesDropDownListAdapter(
                    getString(R.string.select_address),
                    addresses,
                    context
                )
                // When the old address is already settled, the results belong to the new address.
                // Otherwise they fill the moving-out supply dropdown. In both cases the dropdown
                // is shown and performClick opens it right away.
                if (foundOldAddress) {
                    requireView().findViewById<TextInputLayout?>(R.id.selectAddressSpinner)
                        ?.apply {
                            visibility = View.VISIBLE
                        }
                    requireView().findViewById<AppCompatSpinner?>(R.id.addressesDropDownList)
                        ?.apply {
                            this.adapter = adapter
                        }
                    requireView().findViewById<AppCompatSpinner?>(R.id.addressesDropDownList)
                        ?.performClick()
                } else {
                    requireView().findViewById<TextInputLayout?>(R.id.supplyAddressSpinner)
                        ?.apply {
                            visibility = View.VISIBLE
                        }
                    requireView().findViewById<AppCompatSpinner?>(R.id.supplyAddressesDropDownList)
                        ?.apply {
                            this.adapter = adapter
                        }
                    requireView().findViewById<AppCompatSpinner?>(R.id.supplyAddressesDropDownList)
                        ?.performClick()
                }
            }
        })
        // Each submission adds one entry per register, using the matching index in
        // registerReadings. For example, a meter with two registers adds 2 to the count and two
        // entries. A fuel type written in uppercase, such as GAS, appears as Gas.
        meterReadFragment.meterReadViewModel.meterReadingSubmitted.observe(viewLifecycleOwner, { submission ->
            submission.detailedMeter.registers?.forEachIndexed { index, register ->
                numberOfReadingsSubmitted ++
                meterReadsSubmissionString += "${submission.detailedMeter.fuelType.toString().toLowerCase().capitalize()} ${register.rateName}: ${submission.registerReadings[index]}, "
            }
            // The expected total is recounted on every submission from all detailMeters. Meters
            // whose registers are null add nothing.
            var numberOfExpectedReadings = 0
            meterReadFragment.meterReadViewModel.detailMeters.forEach { detailedMeter ->
                detailedMeter.registers?.forEach { register ->
                    numberOfExpectedReadings ++
                }
            }
            // The check is for exact equality. With meters of 2 and 1 registers, the expected
            // total is 3, and submitting both meters brings the count to 3, which posts true.
            if(numberOfReadingsSubmitted == numberOfExpectedReadings){
                meterReadsSubmitted.postValue(true)
            }
        })
    }

    /**
     * Opens a date picker that starts at today and cannot go past today. Picking a date writes it
     * into the date field and reveals the address section.
     */
    private fun showDatePicker(view: View) {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val listener =
            DatePickerDialog.OnDateSetListener { _, year, month, day ->
                requireView().findViewById<AutoCompleteTextView?>(R.id.movingOutDateViewValue)
                    ?.apply {
                        // DatePickerDialog reports months from 0, so the +1 turns month index 2
                        // into 3 in the year/month/day text.
                        setText("$year/${(month + 1)}/$day")
                        requireView().findViewById<LinearLayout?>(R.id.addressSection)
                            ?.apply{
                                visibility = View.VISIBLE
                            }
                    }
            }

        val datePicker = DatePickerDialog(view.context,
            listener,
            year,
            month,
            day)
        // Future dates cannot be selected, because the maximum date is set to the current time.
        datePicker.datePicker.maxDate = Date().time
        datePicker.show()
    }

    /**
     * Attaches every UI handler. The section, manual-toggle, lookup and error helpers run first,
     * then the shared completion watcher and the submit handler are added.
     */
    private fun addViewListeners() {
        showSectionListeners()
        toggleManualAddressesListeners()
        lookUpAddressListeners()
        addErrorHandling()

        // One watcher instance is shared by all text fields listed below, so a change in any of
        // them re-runs allFieldsCompleted.
        val allFieldsListener = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Every form text field has this watcher. The submit button's enabled state is
            // refreshed whenever one of them changes; the description is built on submit.
            override fun afterTextChanged(s: Editable?) {
                refreshSubmitState()
            }
        }
        requireView().findViewById<TextInputEditText?>(R.id.anythingElseMessage)?.apply {
            addTextChangedListener(allFieldsListener)
        }
        // Any ID not found in the layout is skipped through the safe call rather than failing.
        listOf(
            R.id.movingOutDateViewValue, R.id.newOccupantNameText, R.id.newOccupantPhoneNumberText,
            R.id.newOccupantEmailText, R.id.postcodeLookUpEditText, R.id.newAddressPostcodeLookUpEditText,
            R.id.movingOutAddressManualLineOneText, R.id.movingOutAddressManualLineTwoText,
            R.id.movingOutAddressManualTownText, R.id.movingOutAddressManualCountyText,
            R.id.movingOutAddressManualPostcodeText, R.id.newAddressManualAddressLineOneText,
            R.id.newAddressManualAddressLineTwoText, R.id.newAddressManualTownText,
            R.id.newAddressManualCountyText, R.id.newAddressManualPostcodeText
        ).forEach { fieldId ->
            requireView().findViewById<TextView?>(fieldId)?.addTextChangedListener(allFieldsListener)
        }
        // The description is stored on the view model before sendMessage, and the loading observer
        // later reads it back when loading ends.
        requireView().findViewById<SolmenixButton>(R.id.submitButton)?.apply {
            setOnClickListener {
                reportProblemViewModel.description = allFieldsValues()
                reportProblemViewModel.sendMessage()
            }
        }
    }

    /**
     * Sets up the rules that show or hide the form's sections: the meter-complete flag, the
     * new-address button, both address dropdowns, the occupant fields and the yes, no and
     * manual-submit buttons.
     */
    private fun showSectionListeners() {
        // The new-address section follows meterReadsSubmitted. It is hidden at first, because the
        // flag starts false.
        meterReadsSubmitted.observe(viewLifecycleOwner, { visible ->
            requireView().findViewById<LinearLayout?>(R.id.newAddressSection)
                ?.apply {
                    this.visibility = if (visible == true) View.VISIBLE else View.GONE
                }
        })

        // The occupant section is shown when the manual new address is complete or when the
        // section is already visible. Once shown, later clicks keep it open.
        requireView().findViewById<Button?>(R.id.newAddressButton)?.apply {
            setOnClickListener {
                requireView().findViewById<LinearLayout?>(R.id.newOccupantOldAddress)
                    ?.apply {
                        val manualAddressComplete = MovingOutMessageHelper.isManualNewAddressComplete(
                            requireView().findViewById<LinearLayout>(R.id.newAddressManuallyAddFields)
                        )
                        val newOccupantOldAddressVisible = requireView().findViewById<LinearLayout>(
                            R.id.newOccupantOldAddress
                        )?.visibility== View.VISIBLE
                        val visibility = if(manualAddressComplete || newOccupantOldAddressVisible){
                            View.VISIBLE } else { View.GONE
                        }
                        this.visibility = visibility
                    }
            }
        }

        // Handles selection in the moving-out supply dropdown. A real choice settles the old
        // address and opens meter reading.
        requireView().findViewById<AppCompatSpinner?>(R.id.supplyAddressesDropDownList)
            ?.apply {
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    // Choosing nothing still marks the old address as found, so later lookup
                    // results go to the new-address dropdown.
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                        foundOldAddress = true
                    }
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // Submit state is refreshed even for the prompt row, because a change back
                        // to position 0 can make the lookup check fail.
                        refreshSubmitState()
                        // Position 0 is the select-address prompt that the spinner selects itself.
                        if (position == 0) return
                        foundOldAddress = true
                        // Clearing the stored postcode means the next search shows the
                        // empty-postcode error until the user types again. The text field itself
                        // is not cleared.
                        addressLookupViewModel.postCodeLookUp = ""
                        showMeterReadSection()
                    }
                }
        }

        // Handles selection in the new-address dropdown. A real choice reveals the new-occupant
        // section, and choosing nothing hides it.
        requireView().findViewById<AppCompatSpinner?>(R.id.addressesDropDownList)
            ?.apply {
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                        requireView().findViewById<LinearLayout?>(R.id.newOccupantOldAddress)
                            ?.apply {
                                visibility = View.GONE
                            }
                    }
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        pos: Int,
                        l: Long
                    ) {
                        refreshSubmitState()
                        // Position 0 is the prompt row, so only the refresh above runs for it.
                        if (pos == 0) return
                        addressLookupViewModel.postCodeLookUp = ""
                        requireView().findViewById<LinearLayout?>(R.id.newOccupantOldAddress)
                            ?.apply {
                                visibility = View.VISIBLE
                            }
                    }
                }
        }

        // Each of the three occupant fields gets its own watcher that decides whether the
        // anything-else section is visible.
        listOf(R.id.newOccupantEmailText, R.id.newOccupantPhoneNumberText, R.id.newOccupantNameText).forEach { fieldId ->
        requireView().findViewById<TextInputEditText?>(fieldId)
            ?.apply {
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {}

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {}

                    override fun afterTextChanged(s: Editable?) {
                        requireView().findViewById<LinearLayout?>(R.id.anythingElseSection)
                            ?.apply {
                                // The anything-else section appears only when email, phone and
                                // name are all non-empty. Edits to any of these three fields re-run
                                // this check. The !! calls require the email, phone and name views
                                // to exist in the layout.
                                visibility = if (requireView().findViewById<TextInputEditText?>(R.id.newOccupantEmailText)!!.text!!.isNotEmpty()
                                    && requireView().findViewById<TextInputEditText?>(R.id.newOccupantPhoneNumberText)!!.text!!.isNotEmpty()
                                    && requireView().findViewById<TextInputEditText?>(R.id.newOccupantNameText)!!.text!!.isNotEmpty()
                                ){
                                    View.VISIBLE
                                }
                                else { View.GONE }
                            }
                    }
                })
        }
        }

        // Accepts a typed moving-out address. If it is complete, or the meter section is already
        // visible, the typed address replaces the displayed supply address and the flow moves on
        // to meter reading.
        requireView().findViewById<Button?>(R.id.manualMoveOutAddressSubmit)?.apply {
            setOnClickListener {
                // This is set before validation, so later lookups go to the new-address dropdown
                // even when the click returns early.
                foundOldAddress = true
                if (!MovingOutMessageHelper.isManualMovingOutAddressComplete(
                    requireView().findViewById<LinearLayout>(
                        R.id.movingOutManualAddressLayout
                    )
                )) {
                    // Returns early only when the typed address is incomplete and the meter
                    // section is hidden. In that case the address label and the find-address
                    // section stay as they were.
                    val meterReadSectionShowing = requireView().findViewById<LinearLayout>(
                        R.id.meterReadSection)?.visibility == View.VISIBLE
                    if (!meterReadSectionShowing){
                        requireView().findViewById<LinearLayout?>(R.id.meterReadSection)?.apply{ visibility = View.GONE  }
                        return@setOnClickListener
                    }
                }
                // The formatted manual address is written into the same label the supply-address
                // observer uses.
                requireView().findViewById<TextView?>(R.id.accountBillingAddressValue)?.apply {
                    this.text = MovingOutMessageHelper.getManualMovingOutAddress(
                        requireView()
                            .findViewById<LinearLayout>(R.id.movingOutManualAddressLayout)
                    )
                }
                requireView().findViewById<LinearLayout?>(R.id.findAddressSection)
                    ?.apply {
                        visibility = View.GONE
                    }
                showMeterReadSection()
            }
        }

        // Confirms the account supply address as the moving-out address. This skips the
        // find-address step and goes straight to meter reading.
        requireView().findViewById<Button?>(R.id.yesCorrectAddress)?.apply {
            setOnClickListener {
                setSupplyAddressCorrect(true)
                refreshSubmitState()
                foundOldAddress = true
                showMeterReadSection()
                requireView().findViewById<LinearLayout?>(R.id.findAddressSection)
                    ?.apply{
                        visibility = View.GONE
                    }
            }
        }

        // Rejects the supply address. The lookup section opens and meter reading is hidden again
        // until another address is chosen.
        requireView().findViewById<Button?>(R.id.noDifferentAddress)?.apply {
            setOnClickListener {
                setSupplyAddressCorrect(false)
                refreshSubmitState()
                requireView().findViewById<LinearLayout?>(R.id.findAddressSection)
                    ?.apply{
                        visibility = View.VISIBLE
                    }
                requireView().findViewById<LinearLayout?>(R.id.meterReadSection)
                    ?.apply {
                        visibility = View.GONE
                    }
            }
        }
    }

    /**
     * Each manual-address checkbox shows or hides its field group. allFieldsCompleted reads the
     * checkbox's isChecked value, which has already changed by the time the click listener runs.
     */
    private fun toggleManualAddressesListeners() {
        requireView().findViewById<CheckBox?>(R.id.addAddressManuallyCheckBox)
            ?.apply {
                setOnClickListener {
                    refreshSubmitState()
                    val manualAddressLayout = requireView().findViewById<LinearLayout?>(R.id.movingOutManualAddressLayout)
                    manualAddressLayout?.apply {
                        // The new visibility is the opposite of the current one, so the field
                        // group follows each click even if it started out of step with the
                        // checkbox.
                        val visibility =
                            if (this.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                        requireView().findViewById<LinearLayout?>(R.id.movingOutManualAddressLayout)
                            ?.apply {
                                this.visibility = visibility
                            }
                    }
                }
            }

        requireView().findViewById<CheckBox?>(R.id.newAddressAddManuallyCheckBox)
            ?.apply {
                setOnClickListener {
                    refreshSubmitState()
                    val manualAddressLayout =
                        requireView().findViewById<LinearLayout?>(R.id.newAddressManuallyAddFields)
                    manualAddressLayout?.apply {
                        val visibility =
                            if (this.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                        requireView().findViewById<LinearLayout?>(R.id.newAddressManuallyAddFields)
                            ?.apply {
                                this.visibility = visibility
                            }
                    }
                }
            }
    }

    /**
     * Both postcode fields write to the same postCodeLookUp, so the last field edited decides what
     * searchAddresses sends. Only the moving-out field resets foundOldAddress, which routes
     * results back to the supply dropdown.
     */
    private fun lookUpAddressListeners(){
        requireView().findViewById<TextInputEditText?>(R.id.postcodeLookUpEditText)
            ?.apply {
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    override fun afterTextChanged(s: Editable?) {
                        // Typing a new moving-out postcode reopens the old-address step, so the
                        // next results fill the supply dropdown.
                        foundOldAddress = false
                        addressLookupViewModel.postCodeLookUp = s.toString()
                    }
                })
        }
        requireView().findViewById<TextInputEditText?>(R.id.newAddressPostcodeLookUpEditText)
            ?.apply {
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    override fun afterTextChanged(s: Editable?) {
                        addressLookupViewModel.postCodeLookUp = s.toString()
                    }
                })
        }

        requireView().findViewById<TextInputEditText?>(R.id.postcodeLookUpEditText)
            ?.apply {
                // The keyboard action on either postcode field runs the same search as the lookup
                // buttons.
                customSoftKeyboardAction { searchAddresses() }
            }
        requireView().findViewById<TextInputEditText?>(R.id.newAddressPostcodeLookUpEditText)
            ?.apply {
                customSoftKeyboardAction { searchAddresses() }
            }
        // Both lookup buttons call the same searchAddresses, and foundOldAddress decides which
        // dropdown gets the results.
        requireView().findViewById<ImageButton?>(R.id.lookUpAddressButton)
            ?.apply {
                setOnClickListener {
                    searchAddresses()
                }
            }
        requireView().findViewById<ImageButton?>(R.id.newAddressLookUpButton)
            ?.apply {
                setOnClickListener {
                    searchAddresses()
                }
            }
    }

    /**
     * Returns true only when the date is set, the new-occupant details and the anything-else
     * message are complete, the moving-out address is complete (unless the supply address was
     * confirmed), and the new address is complete. For example, with the date set but the
     * new-address postcode empty and its manual box unchecked, the result is false.
     */
    private fun allFieldsCompleted(): Boolean {
        var allAddressesCompleted = if(MovingOutMessageHelper.isMovingOutDateComplete(requireView().findViewById<AutoCompleteTextView>(
                R.id.movingOutDateViewValue
        ))){

            val newOccupantDetailsCompleted = MovingOutMessageHelper.isNewOccupantComplete(
                requireView().findViewById(R.id.newOccupantNameText),
                requireView().findViewById(R.id.newOccupantPhoneNumberText),
                requireView().findViewById(R.id.newOccupantEmailText)
            )
            newOccupantDetailsCompleted && MovingOutMessageHelper.isAnythingElseComplete(
                requireView().findViewById<TextInputEditText>(R.id.anythingElseMessage)
            )
        } else {
            false
        }
        // For a rejected supply address, a checked manual box means the typed fields are
        // validated. Otherwise the postcode and supply dropdown lookup is validated.
        if (!supplyAddressCorrect && requireView().findViewById<CheckBox>(R.id.addAddressManuallyCheckBox).isChecked) {
            allAddressesCompleted = allAddressesCompleted && MovingOutMessageHelper.isManualMovingOutAddressComplete(
                requireView().findViewById<LinearLayout>(
                    R.id.movingOutManualAddressLayout
                )
            )
        } else if (!supplyAddressCorrect){
            allAddressesCompleted = allAddressesCompleted && MovingOutMessageHelper.isMovingOutAddressLookupComplete(
                requireView().findViewById(R.id.postcodeLookUpEditText),
                requireView().findViewById<AppCompatSpinner>(R.id.supplyAddressesDropDownList)
            )
        }
        // The new address is always checked, either as manual fields or as the lookup postcode
        // field, depending on its checkbox.
        if (requireView().findViewById<CheckBox>(R.id.newAddressAddManuallyCheckBox).isChecked) {
            allAddressesCompleted = allAddressesCompleted && (MovingOutMessageHelper.isManualNewAddressComplete(
                requireView().findViewById<LinearLayout>(
                    R.id.newAddressManuallyAddFields
                )
            ))
        } else {
            allAddressesCompleted = allAddressesCompleted && MovingOutMessageHelper.isNewAddressLookupComplete(
                requireView().findViewById<TextInputEditText>(R.id.newAddressPostcodeLookUpEditText)
            )
        }
        return allAddressesCompleted
    }

    /**
     * Builds the free-text description sent with the message. For example: "Moving out date:
     * <date>, Moving out address: <addr>, Meter readings: <summary>, New address: <addr>,
     * Solmenix supplying new home: Yes, New occupant: <details>". The meter summary keeps its
     * trailing ", " from each entry.
     */
    private fun allFieldsValues(): String {
        var allInfo = "Moving out date: ${MovingOutMessageHelper.getMovingOutDate(
            requireView().findViewById(
                R.id.movingOutDateViewValue
            )
        )}"
        // A confirmed supply address takes the address from the payment view model. Otherwise the
        // lookup result is preferred when it is complete, and the typed manual address is used
        // when it is not.
        if (supplyAddressCorrect) {
            allInfo += ", Moving out address: ${
                MovingOutMessageHelper.getSupplyAddress(
                    paymentSummaryViewModel
                )
            }"
        } else {
            allInfo += if (MovingOutMessageHelper.isMovingOutAddressLookupComplete(
                    requireView().findViewById(R.id.postcodeLookUpEditText),
                    requireView().findViewById<AppCompatSpinner>(R.id.supplyAddressesDropDownList)
                )
            ) {
                ", Moving out address: ${
                    MovingOutMessageHelper.getSearchedSupplyAddress(
                    requireView().findViewById<AppCompatSpinner>(R.id.supplyAddressesDropDownList)
                    )
                }"
            } else {
                ", Moving out address: ${
                    MovingOutMessageHelper.getManualMovingOutAddress(
                        requireView()
                            .findViewById<LinearLayout>(R.id.movingOutManualAddressLayout)
                    )
                }"
            }
        }
        // The meter line appears only after every expected register has been read.
        if (meterReadsSubmitted.value == true){
            allInfo += ", Meter readings: $meterReadsSubmissionString"
        }
        // A completed lookup wins only when the manual box is unchecked. A checked box always uses
        // the typed fields, and with neither, no new-address part is added.
        allInfo += if (
            MovingOutMessageHelper.isNewAddressLookupComplete(requireView().findViewById(R.id.newAddressPostcodeLookUpEditText))
            && !requireView().findViewById<CheckBox>(R.id.newAddressAddManuallyCheckBox).isChecked) {
            ", New address: ${
                MovingOutMessageHelper.getSearchedNewAddress(
                    requireView().findViewById<AppCompatSpinner>(R.id.addressesDropDownList)
                )
            }"
        } else if (requireView().findViewById<CheckBox>(R.id.newAddressAddManuallyCheckBox).isChecked) {
            ", New address: ${
                MovingOutMessageHelper.getManualNewAddress(
                    requireView().findViewById<LinearLayout>(
                        R.id.newAddressManuallyAddFields
                    )
                )
            }"
        } else {
            ""
        }
        // The supply answer comes from the checkbox alone and is always added, either as Yes or as
        // No.
        allInfo += if (requireView().findViewById<CheckBox>(R.id.solmenixSupplyNewHomeCheckbox).isChecked) {
            ", Solmenix supplying new home: Yes"
        } else {
            ", Solmenix supply new home: No"
        }

        // The occupant part is built from name, phone, email and the anything-else message, all
        // passed to the helper together.
        allInfo += ", New occupant: ${MovingOutMessageHelper.getNewOccupantDetails(
            requireView().findViewById(R.id.newOccupantNameText),
            requireView().findViewById(R.id.newOccupantPhoneNumberText),
            requireView().findViewById(R.id.newOccupantEmailText),
            requireView().findViewById(R.id.anythingElseMessage),
        )}"
        return allInfo
    }

    /**
     * Network errors get the offline title, message and animation. Any other error, including
     * null, gets the generic ones.
     */
    private fun showRequestError(error: SolmenixError?) {
        val isNetworkError = error is NetworkError
        showSolmenixDialog(
            title = getString(if (isNetworkError) R.string.unable_to_connect else R.string.generic_error_title),
            message = getString(
                if (isNetworkError) R.string.unable_to_connect_message else R.string.generic_error_message
            ),
            primaryCTA = getString(R.string.ok),
            lottieResId = if (isNetworkError) R.raw.lottie_popup_offline else R.raw.lottie_popup_error,
        )
    }

    /**
     * Searches using the postcode stored on the lookup view model, not the text currently in a
     * field. An empty value only sets an error on the moving-out postcode layout.
     */
    private fun searchAddresses() {
        if(addressLookupViewModel.postCodeLookUp.isEmpty()){
            requireView().findViewById<TextInputLayout?>(R.id.postcodeTextLayout)
                ?.apply{
                    error = getString(R.string.postcode_empty)
                }
        }else{
            // The keyboard is hidden through the supply dropdown view, even when the search came
            // from the new-address field.
            requireView().findViewById<AppCompatSpinner?>(R.id.supplyAddressesDropDownList)
                ?.apply{ hideKeyboard() }
            requireView().findViewById<TextInputLayout?>(R.id.postcodeTextLayout)
                ?.apply{
                    // Setting the error to an empty string clears the message shown after an
                    // earlier empty search.
                    error = ""
                }
            addressLookupViewModel.lookUpAddress()
        }
    }

    private fun setSupplyAddressCorrect(correct: Boolean){
        this.supplyAddressCorrect = correct
    }

    /**
     * Enables submit exactly when allFieldsCompleted returns true. Every field, checkbox, dropdown
     * and button handler that can change completion calls this.
     */
    private fun refreshSubmitState() {
        requireView().findViewById<SolmenixButton?>(R.id.submitButton)?.apply {
            this.isEnabled = allFieldsCompleted()
        }
    }

    /**
     * The app bar lookup is scoped to the meter-read section, so only the child fragment's bar
     * inside it is hidden.
     */
    private fun hideMeterReadAppBar(){
        requireView().findViewById<LinearLayout?>(R.id.meterReadSection)
            ?.apply{
                findViewById<SolmenixAppBarLayout?>(R.id.appBar)?.apply{
                    visibility = View.GONE
                }
            }
    }

    /**
     * The child's app bar is hidden before the section is shown, so it never appears inside this
     * form.
     */
    private fun showMeterReadSection(){
        hideMeterReadAppBar()
        requireView().findViewById<LinearLayout?>(R.id.meterReadSection)
            ?.apply{
                visibility = View.VISIBLE
            }
    }

    /**
     * Adds an empty-field check on focus change to each manual address field and each occupant
     * field. Each field is paired with its own layout and message.
     */
    private fun addErrorHandling(){
        requireView().findViewById<TextInputEditText?>(R.id.movingOutAddressManualLineOneText)
            ?.apply {
                setOnFocusChangeListener { _, hasFocus ->
                    setFieldErrorMessage(
                        requireView().findViewById<TextInputEditText>(R.id.movingOutAddressManualLineOneText),
                        requireView().findViewById<TextInputLayout>(R.id.movingOutAddressManualLineOutLayout),
                        hasFocus,
                        "Please enter address"
                    )
                }
        }
        requireView().findViewById<TextInputEditText?>(R.id.movingOutAddressManualLineTwoText)
            ?.apply {
                setOnFocusChangeListener { _, hasFocus ->
                    setFieldErrorMessage(
                        requireView().findViewById<TextInputEditText>(R.id.movingOutAddressManualLineTwoText),
                        requireView().findViewById<TextInputLayout>(R.id.movingOutAddressManualLineTwoLayout),
                        hasFocus,
                        "Please enter line two"
                    )
                }
        }
        requireView().findViewById<TextInputEditText?>(R.id.movingOutAddressManualTownText)
            ?.apply {
                setOnFocusChangeListener { _, hasFocus ->
                    setFieldErrorMessage(
                        requireView().findViewById<TextInputEditText>(R.id.movingOutAddressManualTownText),
                        requireView().findViewById<TextInputLayout>(R.id.movingOutAddressManualTownLayout),
                        hasFocus,
                        "Please enter town"
                    )
                }
        }
        requireView().findViewById<TextInputEditText?>(R.id.movingOutAddressManualCountyText)
            ?.apply {
                setOnFocusChangeListener { _, hasFocus ->
                    setFieldErrorMessage(
                        requireView().findViewById<TextInputEditText>(R.id.movingOutAddressManualCountyText),
                        requireView().findViewById<TextInputLayout>(R.id.movingOutAddressManualCountyLayout),
                        hasFocus,
                        "Please enter county"
                    )
                }
        }
        requireView().findViewById<TextInputEditText?>(R.id.movingOutAddressManualPostcodeText)
            ?.apply {
                setOnFocusChangeListener { _, hasFocus ->
                    setFieldErrorMessage(
                        requireView().findViewById<TextInputEditText>(R.id.movingOutAddressManualPostcodeText),
                        requireView().findViewById<TextInputLayout>(R.id.movingOutAddressManualPostcodeLayout),
                        hasFocus,
                        "Please enter postcode"
                    )
                }
        }

        requireView().findViewById<TextInputEditText?>(R.id.newAddressManualAddressLineOneText)
            ?.apply {
                setOnFocusChangeListener { _, hasFocus ->
                    setFieldErrorMessage(
                        requireView().findViewById<TextInputEditText>(R.id.newAddressManualAddressLineOneText),
                        requireView().findViewById<TextInputLayout>(R.id.newAddressManualAddressLineOneLayout),
                        hasFocus,
                        "Please enter address"
                    )
                }
        }
        requireView().findViewById<TextInputEditText?>(R.id.newAddressManualAddressLineTwoText)
            ?.apply {
                setOnFocusChangeListener { _, hasFocus ->
                    setFieldErrorMessage(
                        requireView().findViewById<TextInputEditText>(R.id.newAddressManualAddressLineTwoText),
                        requireView().findViewById<TextInputLayout>(R.id.newAddressManualAddressLineTwoLayout),
                        hasFocus,
                        "Please enter line two"
                    )
                }
        }
        requireView().findViewById<TextInputEditText?>(R.id.newAddressManualTownText)
            ?.apply {
                setOnFocusChangeListener { _, hasFocus ->
                    setFieldErrorMessage(
                        requireView().findViewById<TextInputEditText>(R.id.newAddressManualTownText),
                        requireView().findViewById<TextInputLayout>(R.id.newAddressManualTownLayout),
                        hasFocus,
                        "Please enter town"
                    )
                }
        }

        requireView().findViewById<TextInputEditText?>(R.id.newAddressManualCountyText)
            ?.apply {
                setOnFocusChangeListener { _, hasFocus ->
                    setFieldErrorMessage(
                        requireView().findViewById<TextInputEditText>(R.id.newAddressManualCountyText),
                        requireView().findViewById<TextInputLayout>(R.id.newAddressManualCountyLayout),
                        hasFocus,
                        "Please enter county"
                    )
                }
        }
        requireView().findViewById<TextInputEditText?>(R.id.newAddressManualPostcodeText)
            ?.apply {
                setOnFocusChangeListener { _, hasFocus ->
                    setFieldErrorMessage(
                        requireView().findViewById<TextInputEditText>(R.id.newAddressManualPostcodeText),
                        requireView().findViewById<TextInputLayout>(R.id.newAddressManualPostcodeLayout),
                        hasFocus,
                        "Please enter postcode"
                    )
                }
        }

        // The occupant fields get the same check on focus loss as the address fields. Their text
        // watchers also control the anything-else section separately.
        requireView().findViewById<TextInputEditText?>(R.id.newOccupantNameText)
            ?.apply {
                setOnFocusChangeListener { _, hasFocus ->
                    setFieldErrorMessage(
                        requireView().findViewById<TextInputEditText>(R.id.newOccupantNameText),
                        requireView().findViewById<TextInputLayout>(R.id.newOccupantNameLayout),
                        hasFocus,
                        "Please enter name"
                    )
                }
        }
        requireView().findViewById<TextInputEditText?>(R.id.newOccupantEmailText)
            ?.apply {
                setOnFocusChangeListener { _, hasFocus ->
                    setFieldErrorMessage(
                        requireView().findViewById<TextInputEditText>(R.id.newOccupantEmailText),
                        requireView().findViewById<TextInputLayout>(R.id.newOccupantEmailLayout),
                        hasFocus,
                        "PLease enter email"
                    )
                }
        }
        requireView().findViewById<TextInputEditText?>(R.id.newOccupantPhoneNumberText)
            ?.apply {
                setOnFocusChangeListener { _, hasFocus ->
                    setFieldErrorMessage(
                        requireView().findViewById<TextInputEditText>(R.id.newOccupantPhoneNumberText),
                        requireView().findViewById<TextInputLayout>(R.id.newOccupantPhoneNumberLayout),
                        hasFocus,
                        "PLease enter phone"
                    )
                }
        }
    }

    /**
     * Shows errorMessage only when the field loses focus while empty. For example, leaving an
     * empty town field shows "Please enter town", and focusing it again or leaving it with text
     * clears the message.
     */
    private fun setFieldErrorMessage(
        field: TextInputEditText,
        errorLayout: TextInputLayout,
        hasFocus: Boolean,
        errorMessage: String
    ) {
        if (!hasFocus && field.text.toString().isEmpty()) {
            errorLayout.error = errorMessage
        } else {
            errorLayout.error = ""
        }
    }
}
