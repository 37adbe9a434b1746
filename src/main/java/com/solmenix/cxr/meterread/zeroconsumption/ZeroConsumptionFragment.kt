/*
 * Shows a bottom sheet asking why a meter read shows zero consumption, then resubmits the read
 * with that reason attached. The read comes in through the fragment arguments and is restored in
 * onCreate. onViewCreated then builds the reason spinner, fills the title and message from the
 * previous read, and registers observers before wiring the buttons. Submit copies the read with an
 * override reason from the view model, keeps that copy in submittedSubmission and sends it. When
 * meterReadingSubmitted fires, the sheet shows a success screen, closes, and hands the copy that
 * was sent to the listener.
 */
package com.solmenix.cxr.meterread.zeroconsumption

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.lifecycle.Observer
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.MeterReadSubmission
import com.solmenix.cxr.network.model.ReasonsValues
import com.solmenix.cxr.network.model.ZeroConsumptionReasons
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.SolmenixDateFormatter
import com.solmenix.cxr.utils.daysSince
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.Date
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The listener is a constructor argument, so only newInstance supplies it; a copy rebuilt through
 * the no-argument constructor gets null and is dismissed in onCreate.
 */
class ZeroConsumptionFragment(val listener: OverrideListener? = null) : BottomSheetDialogFragment() {

    private val zeroConsumptionViewModel by viewModel<ZeroConsumptionViewModel>()
    private val coordinator: MainCoordinator by inject()
    /**
     * Holds the entry of ZeroConsumptionReasons.values() last reported by the spinner; it stays
     * NONE until onItemSelected runs.
     */
    private var selectedReason: ReasonsValues = ZeroConsumptionReasons.NONE

    private var meterReadSubmission: MeterReadSubmission? = null

    /**
     * The copy that was actually sent, carrying the override reason; while it is null, the success
     * callback passes meterReadSubmission instead.
     */
    private var submittedSubmission: MeterReadSubmission? = null

    /**
     * SINGLE_FUEL is the only entry, and setTexts always uses it.
     */
    enum class DialogueTexts(val titleId: Int, val messageId: Int) {
        SINGLE_FUEL(R.string.reason_meter_hasnt_changed_single, R.string.zero_con_message_single)
    }

    companion object {

        val Tag = "ZeroConsumptionFragment"

        /**
         * The read goes into the arguments bundle, but the listener does not, which is why a
         * recreated sheet has a read and no listener.
         */
        fun newInstance(
            overrideListener: OverrideListener,
            meterReadSubmission: MeterReadSubmission
        ) = ZeroConsumptionFragment(overrideListener).apply {
            arguments = Bundle().apply {
                putSerializable(ArgMeterReadSubmission, meterReadSubmission)
            }
        }

        private const val ArgMeterReadSubmission = "rejectedRateNames"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // as? yields null when the argument is missing or of another type; then submit does
        // nothing and setTexts falls back to the current date.
        meterReadSubmission = arguments?.getSerializable(ArgMeterReadSubmission) as? MeterReadSubmission
        // A sheet that the system restores has lost its listener, so it closes.
        if (listener == null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_zero_consumption, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setReasonsSpinner()
        setTexts()
        setObservers()
        // The explanation text is read on every submit, whatever the reason; getOverrideReason
        // gets both values and builds the reason from them.
        requireView().findViewById<SolmenixButton>(R.id.submitButton)?.setOnClickListener {
            meterReadSubmission?.let {
                zeroConsumptionViewModel.submitMeterReading(
                    it.copy(
                        overrideReason = zeroConsumptionViewModel.getOverrideReason(
                            selectedReason,
                            requireView().findViewById<TextInputEditText>(R.id.explanationEditText).text.toString()
                        )
                    ).also { submittedSubmission = it }
                )
            }
        }
        val cancelButton: Button = requireView().findViewById(R.id.cancelButton)
        cancelButton.setOnClickListener {
            dismiss()
        }
    }

    private fun setObservers() {
        // Switches the submit button between its loading and normal state while the view model
        // reports a submission in progress.
        zeroConsumptionViewModel.meterReadingSubmitting.observe(viewLifecycleOwner, Observer {
            if (it) requireView().findViewById<SolmenixButton>(R.id.submitButton).showLoading()
            else requireView().findViewById<SolmenixButton>(R.id.submitButton).hideLoading()
        })

        // The success screen opens before the sheet closes, and the listener is called last with
        // the sent copy.
        zeroConsumptionViewModel.meterReadingSubmitted.observe(viewLifecycleOwner, Observer {
            activity?.let {
                coordinator.showZeroConSuccess(it)
            }
            dialog?.dismiss()
            listener?.updateOverrideSubmission(submittedSubmission ?: meterReadSubmission)
        })

        // Submission errors are not handled in this dialog
        zeroConsumptionViewModel.meterReadingSubmitError.observe(
            viewLifecycleOwner,
            Observer<SolmenixError?> { })
    }

    private fun setTexts() {
        val meterReadValue = meterReadSubmission?.meterReadValues()
        val texts = DialogueTexts.SINGLE_FUEL
        requireView().findViewById<TextView>(R.id.zeroConsumptionTitle).text =
            getString(
                texts.titleId,
            )

        // Without a previous read date, the fallback Date() is passed as the earlier date, so it
        // is compared with the current time.
        val days = Date().daysSince(meterReadValue?.first()?.first?.previousRead?.date ?: Date())
        val daysAgoText = getString(
            R.string.number_days_ago,
            days
        )

        val date = SolmenixDateFormatter.format(
            meterReadValue?.first()?.first?.previousRead?.date ?: Date(),
            SolmenixDateFormatter.FormatType.DayLongMonth
        )

        // The message gets three values in order: the first read value cut to an Int by toInt (for
        // example 12.9 becomes 12), the days-ago text, and the previous read date in DayLongMonth
        // format. meterReadValues() must not be an empty list, since first() throws on an empty
        // list.
        requireView().findViewById<TextView>(R.id.zeroConsumptionMessage).text =
            getString(
                texts.messageId,
                meterReadValue?.first()?.second?.toInt(),
                daysAgoText,
                date
            )
    }


    private fun setReasonsSpinner() {
        context?.let {
            // Spinner rows follow the enum's declaration order, so row position i maps straight
            // back to values()[i] in onItemSelected.
            val reasons: List<String> = ZeroConsumptionReasons.values().map { r -> getString(r.stringId) }
            val adapter = ArrayAdapter(
                it, R.layout.spinner_item_large, reasons
            )
            requireView().findViewById<AppCompatSpinner>(R.id.reasonSpinner).adapter = adapter
            requireView().findViewById<AppCompatSpinner>(R.id.reasonSpinner).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        adapterView: AdapterView<*>?,
                        view: View?,
                        i: Int,
                        l: Long
                    ) {
                        // OTHER needs written text, so submit stays off until the explanation
                        // field has text. NONE turns submit off and hides the field. Any other
                        // reason turns submit on and hides the field.
                        selectedReason = ZeroConsumptionReasons.values()[i]
                        if (selectedReason == ZeroConsumptionReasons.OTHER) {
                            showExplanation()
                        } else if (selectedReason == ZeroConsumptionReasons.NONE) {
                            requireView().findViewById<SolmenixButton>(R.id.submitButton)
                                .isEnabled = false
                            requireView().findViewById<TextInputLayout>(R.id.explanationLayout)
                                .visibility = View.GONE
                        } else {
                            requireView().findViewById<SolmenixButton>(R.id.submitButton)
                                .isEnabled = true
                            requireView().findViewById<TextInputLayout>(R.id.explanationLayout)
                                .visibility = View.GONE
                        }
                    }

                    override fun onNothingSelected(adapterView: AdapterView<*>?) {
                        requireView().findViewById<SolmenixButton>(R.id.submitButton).isEnabled =
                            false
                    }
                }
        }
    }

    /**
     * Each call adds a new TextWatcher, so picking OTHER again stacks watchers; they all set the
     * same enabled state, so they agree.
     */
    fun showExplanation() {
        requireView().findViewById<SolmenixButton>(R.id.submitButton).isEnabled = false
        requireView().findViewById<TextInputLayout>(R.id.explanationLayout).visibility = View.VISIBLE
        requireView().findViewById<TextInputEditText>(R.id.explanationEditText).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence?,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                override fun onTextChanged(
                    charSequence: CharSequence?,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                // Submit is enabled only while the field holds at least one character; a field of
                // spaces counts as filled.
                override fun afterTextChanged(editable: Editable?) {
                    requireView().findViewById<SolmenixButton>(R.id.submitButton).isEnabled =
                        !editable.isNullOrEmpty()
                }
            })
    }
}
