/*
 * Shows a bottom sheet for a meter reading that is lower than the previous one, and lets the user
 * pick a reason before the reading is sent. The submission arrives through the fragment arguments
 * and is read in onCreate. onViewCreated then builds the reason spinner, fills in the texts and
 * registers the view model observers. A submit click copies the submission with the chosen
 * override reason and hands it to the view model. The observers show the button's loading state
 * and, on success, open the success screen, dismiss the sheet and pass the sent copy back to the
 * listener.
 */
package com.solmenix.cxr.meterread.lowerthanprevious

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

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatSpinner
import androidx.lifecycle.Observer

import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.network.model.LowerThanPreviousReasons
import com.solmenix.cxr.network.model.MeterReadSubmission
import com.solmenix.cxr.network.model.ReasonsValues
import com.solmenix.cxr.utils.daysSince
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.SolmenixDateFormatter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.util.Date

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The listener is held only in this constructor property and not in the arguments, so a recreated
 * instance has none; newInstance is the only shown way to set both the listener and the arguments.
 */
class LowerThanPreviousFragment(val listener: OverrideListener? = null) : BottomSheetDialogFragment() {


    // ================================================================================================
    // Composition
    // ================================================================================================


    enum class DialogueTexts(@StringRes val titleId: Int, @StringRes val messageId: Int) {
        /**
         * setTexts always uses this entry, and the message is formatted with the previous value,
         * the days-ago phrase and the formatted date.
         */
        SINGLE_FUEL(R.string.reason_meter_is_lower_than_previous, R.string.reason_meter_is_lower_than_previous_single)
    }


    // ================================================================================================
    // Properties
    // ================================================================================================

    private val lowerThanPreviousViewModel: LowerThanPreviousViewModel by viewModel()
    private val coordinator: MainCoordinator by inject()

    /**
     * Set by the spinner listener by indexing LowerThanPreviousReasons.values() with the selected
     * position, and read on each submit click.
     */
    private var selectedReason: ReasonsValues = LowerThanPreviousReasons.NONE

    /**
     * Stays null if the argument is missing or is not a MeterReadSubmission; then submit clicks do
     * nothing and the texts use their fallbacks.
     */
    private var meterReadSubmission: MeterReadSubmission? = null

    /**
     * Holds the exact copy that was sent, so the success observer reports the override reason
     * instead of the original submission.
     */
    private var submittedSubmission: MeterReadSubmission? = null

    private val analytics: AppAnalytics by inject()

    // ================================================================================================
    // Construction
    // ================================================================================================


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast gives null instead of throwing when the stored value has another type.
        meterReadSubmission = arguments?.getSerializable(ArgMeterReadSubmission) as? MeterReadSubmission
        // A sheet that the system restores has lost its listener, so it closes.
        if (listener == null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_lower_than_previous, container, false)
    }

    // ================================================================================================
    // Base Methods
    // ================================================================================================


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These run here because they need requireView(), and the observers are tied to
        // viewLifecycleOwner so they stop when the view is destroyed.
        setReasonsSpinner()
        setTexts()
        setObservers()

        analytics.trackEvent(AnalyticsEvent.MeterRead.LowerThanPreviousViewed())

        view.findViewById<SolmenixButton>(R.id.submitButton)?.setOnClickListener {
            // With no submission in the arguments, the click has no effect.
            meterReadSubmission?.let { previousSubmission ->
                // Construct a new meterReadSubmission object to reflect the selected reason
                val meterReadSubmission = previousSubmission.copy(
                    overrideReason = lowerThanPreviousViewModel.getOverrideReason(
                        selectedReason,
                        view.findViewById<TextInputEditText>(R.id.explanationEditText).text.toString()
                    )
                )

                meterReadSubmission?.let {
                    // Stored before the call so the success observer can hand this same object to
                    // the listener.
                    submittedSubmission = it
                    lowerThanPreviousViewModel.submitMeterReading(it)
                }
            }
        }

        view.findViewById<Button>(R.id.cancelButton).setOnClickListener {
            dismiss()
        }

    }


    private fun setObservers() {

        // Get an observable boolean for the submission request state and use this to update the view.
        lowerThanPreviousViewModel.meterReadingSubmitting.observe(viewLifecycleOwner, Observer { isSubmitting ->
            if (isSubmitting) {
                requireView().findViewById<SolmenixButton>(R.id.submitButton).showLoading()
            } else {
                requireView().findViewById<SolmenixButton>(R.id.submitButton).hideLoading()
            }
        })

        // Get an observable boolean for the submission state and use this to update the view.
        lowerThanPreviousViewModel.meterReadingSubmitted.observe(viewLifecycleOwner, Observer {
            // With no attached activity the success screen is skipped, but the sheet is still
            // dismissed and the listener still notified.
            activity?.let { coordinator.showLowerThanPreviousSuccess(it) }
            dialog?.dismiss()
            // This passes the copy carrying the chosen override reason that was sent for
            // submission.
            listener?.updateOverrideSubmission(submittedSubmission ?: meterReadSubmission)
        })

        lowerThanPreviousViewModel.meterReadingSubmitError.observe(viewLifecycleOwner, Observer { })
    }

    private fun setTexts() {
        // first() throws on an empty list, so this needs meterReadValues() to return at least one
        // entry; the pair's first element carries the previous read.
        val registerReading = meterReadSubmission?.meterReadValues()?.first()
        val previousRead = registerReading?.first?.previousRead
        val dialogueTexts = DialogueTexts.SINGLE_FUEL
        // Without a previous date, the current time is formatted instead.
        val date = registerReading?.first?.previousRead?.date ?: Date()
        val dateString = SolmenixDateFormatter.format(
            date,
            SolmenixDateFormatter.FormatType.DayLongMonth,
            SolmenixDateFormatter.TodayStyle.LowerCase
        )

        requireView().findViewById<TextView>(R.id.lowerThanPreviousTitle).text = getString(dialogueTexts.titleId)

        // The check compares the string form, so a null qualityType or a null previousRead gives
        // "null" and takes the full-message branch. Only "Estimated" takes the shortened message,
        // which has no numbers in it.
        if (previousRead?.qualityType.toString() != "Estimated"){
            // The arguments go in this order: the previous value converted with toInt, the
            // getDaysAgo phrase, then the date string.
            requireView().findViewById<TextView>(R.id.lowerThanPreviousMessage).text =
                getString(dialogueTexts.messageId, registerReading?.first?.previousRead?.value?.toInt(), getDaysAgo(), dateString)
        } else {
            requireView().findViewById<TextView>(R.id.lowerThanPreviousMessage).text =
                getString(R.string.reason_meter_is_lower_than_previous_shortened)
        }
    }

    private fun getDaysAgo(): String {

        val registerReading = meterReadSubmission?.meterReadValues()?.first()

        val now = Date()
        // Falls back to now when no previous date exists, which matches the fallback in setTexts.
        val previousReadDate = registerReading?.first?.previousRead?.date ?: Date()

        val daysSince = now.daysSince(previousReadDate)
        // Example: 0 gives the lowercased today string and 1 the lowercased yesterday string; 5,
        // like any other value including a negative one, gives number_days_ago formatted with 5.
        return when {
            daysSince == 0 -> getString(R.string.today).toLowerCase()
            daysSince == 1 -> getString(R.string.yesterday).toLowerCase()
            else -> getString(R.string.number_days_ago, daysSince)
        }
    }

    private fun setReasonsSpinner() {
        context?.let { ctx ->
            val items = LowerThanPreviousReasons.values()
                .map { getString(it.stringId) }
            val spinner = requireView().findViewById<AppCompatSpinner>(R.id.reasonSpinner)
            val adapter = ArrayAdapter(ctx, R.layout.spinner_item_large, items)
            spinner.adapter = adapter
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                    // With nothing selected, submit stays disabled.
                    requireView().findViewById<SolmenixButton>(R.id.submitButton).isEnabled = false
                }

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    // Maps the position back through the same values() order that was used to
                    // build the items.
                    selectedReason = LowerThanPreviousReasons.values()[pos]
                    when(selectedReason) {
                        // These two reasons need a typed explanation, so showExplanation disables
                        // submit until the field has text.
                        LowerThanPreviousReasons.OTHER -> showExplanation()
                        LowerThanPreviousReasons.INCORRECT_READING -> showExplanation()
                        // NONE acts as the no-choice entry: submit is disabled and the explanation
                        // field is hidden.
                        LowerThanPreviousReasons.NONE -> {
                            requireView().findViewById<SolmenixButton>(R.id.submitButton).isEnabled = false
                            requireView().findViewById<TextInputLayout>(R.id.explanationLayout).visibility = View.GONE
                        }
                        else -> {
                            // Any other reason enables submit at once and hides the field. The
                            // hidden text is still read on submit.
                            requireView().findViewById<SolmenixButton>(R.id.submitButton).isEnabled = true
                            requireView().findViewById<TextInputLayout>(R.id.explanationLayout).visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call adds another TextWatcher to the same field, and every watcher sets the same
     * enabled state from the current text.
     */
    fun showExplanation() {

        // Submit starts disabled and stays so until the text changes, even if the field already
        // holds text from an earlier selection.
        requireView().findViewById<SolmenixButton>(R.id.submitButton).isEnabled = false

        requireView().findViewById<TextInputLayout>(R.id.explanationLayout).visibility = View.VISIBLE
        requireView().findViewById<TextInputEditText>(R.id.explanationEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                requireView().findViewById<SolmenixButton>(R.id.submitButton).let {
                    // A null or empty edit disables submit. Whitespace alone counts as non-empty
                    // and enables it.
                    it.isEnabled = !editable.isNullOrEmpty()
                }
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }



    // ================================================================================================
    // Companions
    // ================================================================================================

    companion object {
        private val Tag = "LowerThanPreviousFragment"

        /**
         * Exposes the private Tag string for callers that show or find this fragment.
         */
        val tag: String
            get() = Tag

        /**
         * onCreate reads the argument with this same key that newInstance writes with, so the two
         * must stay equal.
         */
        private const val ArgMeterReadSubmission = "rejectedRateNames"

        /**
         * Creates the fragment with the given submission stored in its arguments.
         **/
        fun newInstance(overrideListener: OverrideListener, meterReadSubmission: MeterReadSubmission): LowerThanPreviousFragment =
            LowerThanPreviousFragment(overrideListener).apply {
                // Stored as Serializable, which onCreate reads back with getSerializable and a
                // safe cast.
                arguments = Bundle().apply { putSerializable(ArgMeterReadSubmission, meterReadSubmission) }
            }
    }
}
