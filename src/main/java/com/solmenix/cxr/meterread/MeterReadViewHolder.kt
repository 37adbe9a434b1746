/*
 * Binds one meter's reading card in a RecyclerView row. It shows the fuel type, serial number and
 * read date, then either a summary of an already submitted reading or one input row per meter
 * register. updateView must run first, because it sets the lateinit viewModel that every other
 * method reads. Each register row's EditText stores its parsed value in the view model under the
 * register's index, and onRegisterInputFormUpdated toggles the submit button. Submission reaches
 * the listener from the button or from the last row's keyboard action, and the date picker writes
 * the chosen date back into the view model.
 */
package com.solmenix.cxr.meterread

import android.app.DatePickerDialog
import android.content.Context
import android.content.res.Resources
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.core.view.forEach
import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.MeterRegister
import com.solmenix.cxr.network.model.MeterRegisterRead
import com.solmenix.cxr.utils.boldenSubstring
import com.solmenix.cxr.utils.customSoftKeyboardAction
import com.solmenix.cxr.utils.darkenText

import java.util.Calendar
import java.util.Date

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_meter_read.*
import kotlinx.android.synthetic.main.item_meter_read_register.view.*

class MeterReadViewHolder(
    val view: View,
    val listener: MeterReadingsListener
) : RecyclerView.ViewHolder(view), LayoutContainer, MeterReadViewHolderViewModelListener {

    companion object {
        /**
         * Exposed as a static field so Java code can read the layout id without going through the
         * companion.
         */
        @JvmField
        val viewResId = R.layout.item_meter_read
    }

    // Returning itemView lets the synthetic view properties such as registersHolder resolve inside
    // this row.
    override val containerView: View?
        get() = itemView
    val context: Context = view.context

    // Set only in updateView, so calling clearReadings, showDatePicker or a row callback before
    // the first bind throws UninitializedPropertyAccessException.
    private lateinit var viewModel: MeterReadViewHolderViewModel

    // Rebuilds the whole card on each bind. It clears both holders and then adds either the
    // submission summary or fresh register rows, carrying over typed text when the row count still
    // matches.
    fun updateView(viewModel: MeterReadViewHolderViewModel) {
        this.viewModel = viewModel

        val meter = viewModel.detailedMeter

        meter.fuelType?.run {
            supplyTypeTextView?.text = context.getString(nameResId)

            supplyTypeIconImageView?.setImageDrawable(context.getDrawable(iconResId))
        }

        val meterSerialNumberText = context.getString(R.string.meter_serial_number, meter.industryId)
        // Darkens from where the serial number starts in the formatted string through its end.
        meterSerialNumberTextView?.text = meterSerialNumberTextView?.darkenText(
            meterSerialNumberText,
            meterSerialNumberText.indexOf(meter.industryId.orEmpty()),
            meterSerialNumberText.length
        )

        // The label starts as "Today" whatever viewModel.readDate holds, and only the date picker
        // callback replaces it.
        val date = "Today"
        val billDateString = context.getString(R.string.meter_reading_taken_date, date)

        // Darkens everything after the first colon; with no colon, indexOf gives -1, so the start
        // becomes 0 and the whole string is darkened.
        billDateTextView?.text = billDateTextView?.darkenText(
            billDateString,
            billDateString.indexOf(":") + 1,
            billDateString.length
        )
        billDateTextView?.setOnClickListener {
            showDatePicker()
        }

        // Reads the typed text before the rows are removed below, pairing rows with registers by
        // position. Example: 2 registers and 2 rows give {register0 to row0 text, register1 to
        // row1 text}. Keys use MeterRegister equality, so equal registers keep the later row's
        // text.
        val addedReadings = if (registersHolder.childCount != 0
            && registersHolder.childCount == meter.registers?.size) {

            var number = 0
            meter.registers?.map { mr ->
                mr to registersHolder[number++].readingEditText.text.toString()
            }?.toMap()

        } else null

        // Remove readings that are/were submitted - addMeterReadSubmission() will add it back if nessecary
        submittedMeterReadingHolder?.removeAllViews()
        // Always clear all read registers
        registersHolder?.removeAllViews()

        // INVISIBLE rather than GONE keeps the date label's space in the layout for submitted
        // meters.
        if (viewModel.meterReadSubmission != null) {
            addMeterReadSubmission()
            notSubmittedGroup?.visibility = View.GONE
            billDateTextView.visibility = View.INVISIBLE
        } else {
            // The lambda captures this call's viewModel parameter, so each rebind replaces the
            // listener with one for the new model.
            submitReadingsButton?.setOnClickListener {
                this.listener.onSubmitClicked(
                        detailedMeter = viewModel.detailedMeter,
                        readingDate = viewModel.readDate.time,
                        registerReadings = viewModel.readingsForRegisters
                )
            }
            addRegisters(
                registers = meter.registers,
                addedReadings = addedReadings
            )
            notSubmittedGroup?.visibility = View.VISIBLE
            billDateTextView.visibility = View.VISIBLE
        }
    }

    override fun onRegisterInputFormUpdated(formCanBeSubmitted: Boolean) {
        // Keeps the submit button's enabled state in step with whether the form can be submitted.
        submitReadingsButton?.isEnabled = formCanBeSubmitted
    }

    fun clearReadings() {
        // Always clear all read registers
        registersHolder?.forEach {
            // Clearing fires each row's TextWatcher, whose parse fallback stores 0 for that
            // register.
            it.readingEditText?.text?.clear()
        }
    }

    // Creates one row per register in list order. The index becomes the row's tag and its key in
    // the view model, and only the final index is marked last. A null list leaves the holder
    // empty.
    private fun addRegisters(registers: List<MeterRegister>?, addedReadings: Map<MeterRegister, String>? = null) {

        val layoutInflater: LayoutInflater = LayoutInflater.from(itemView.context)

        // Clear any previously added register views
        registersHolder?.removeAllViews()
        // Add views to the registers layout
        registers?.forEachIndexed { index, meterRegister ->
            registersHolder?.addView(createPopulatedRegisterView(layoutInflater, meterRegister, index, (index == registers.lastIndex), addedReadings?.get(meterRegister)))
        }
    }

    // Used by the last row's keyboard action and sends the same arguments as the submit button.
    private fun sendSubmission() {

        this.listener.onSubmitClicked(
                detailedMeter = viewModel.detailedMeter,
                readingDate = viewModel.readDate.time,
                registerReadings = viewModel.readingsForRegisters
        )
    }

    private fun addMeterReadSubmission() {
        submittedMeterReadingHolder.removeAllViews()
        if (viewModel.meterReadSubmission != null) {

            // registersHolder is passed only for layout params, and attachToRoot is false because
            // the view is added to submittedMeterReadingHolder instead.
            val view = LayoutInflater.from(itemView.context).inflate(
                    R.layout.item_meter_read_submitted,
                    registersHolder,
                    false
            )

            val submissionDateAndValuesTextView = view.findViewById<TextView>(R.id.submissionDateAndValuesTextView)
            submissionDateAndValuesTextView?.text = viewModel.getFormattedDateAndSubmittedReadingsText()

            submittedMeterReadingHolder.addView(view)
        }
    }

    private fun createPopulatedRegisterView(layoutInflater: LayoutInflater, register: MeterRegister, registerIndex: Int, isLast: Boolean = false, addedReading: String? = null): View {
        val registerView = layoutInflater.inflate(R.layout.item_meter_read_register, registersHolder, false)
        val readingEditText = registerView.findViewById<EditText>(com.solmenix.onlineaccount.R.id.readingEditText)
        val readingHintView = registerView.findViewById<TextView>(R.id.readingHintView)
        val previousReadingView = registerView.findViewById<TextView>(R.id.previousReadingTextView)
        val previousReadingValueTextView = registerView.findViewById<TextView>(R.id.previousReadingValueTextView)
        val context = registerView.context

        val maxEntryLength = viewModel.getReadingValueMaxLength(register)
        val previousRead = register.previousRead

        // A blank rate display name falls back to the generic reading label.
        readingHintView?.text = RateName.getRateDisplayName(register.rateName).let { rateDisplayName ->
            if (rateDisplayName == "") {
                context.getString(R.string.meter_reading)
            } else {
                rateDisplayName
            }
        }

        // Adjust letter spacing character count and screen width
        registerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // Widths are still 0 before the first layout pass, so spacing is computed here, and
            // the listener removes itself so it runs once per row.
            override fun onGlobalLayout() {
                registerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val scaledPixelValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, Resources.getSystem().displayMetrics)
                val pixelValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, Resources.getSystem().displayMetrics)
                // dp divided by sp for one unit, which is 1 at default font scale. At font scale
                // 1.3 it is about 0.77, so larger fonts get tighter spacing.
                val pixelRatio = pixelValue.div(scaledPixelValue)
                readingEditText?.letterSpacing = calculateApplicableLetterSpacing(readingEditText, pixelRatio)
                previousReadingValueTextView?.letterSpacing = calculateApplicableLetterSpacing(previousReadingValueTextView, pixelRatio)
            }
        })

        if (previousRead?.date != null) {

            val previousDate = viewModel.getFormattedPreviousReadingDate(previousRead)
            // A missing source is treated as Unknown.
            val previousSource = previousRead.source?.let { MeterRegisterRead.Source.fromString(it) }
                ?: MeterRegisterRead.Source.Unknown

            // Agent and customer reads get their own labels; system reads say estimated only for
            // Estimated quality, and everything else uses the plain label.
            previousReadingView?.text = context.getString(when (previousSource) {
                MeterRegisterRead.Source.MMR -> R.string.previous_reading_agent
                MeterRegisterRead.Source.Customer -> R.string.previous_reading_customer
                MeterRegisterRead.Source.System -> when (previousRead.qualityType) {
                    MeterRegisterRead.Quality.Estimated -> R.string.previous_reading_estimated
                    else -> R.string.previous_reading
                }
                else -> R.string.previous_reading
            }, previousDate)
            previousReadingView?.let {
                // The check is case-sensitive, so only the lowercase word in the resolved string
                // is bolded.
                if (it.text.contains("estimated")) {
                    it.boldenSubstring("estimated")
                }
            }

            // A null value is shown as 0, formatted to the same maximum length that limits input.
            previousReadingValueTextView?.text = viewModel.getFormattedPreviousReadingValue(
                    previousRead.value?.toLong() ?: 0L, maxEntryLength)
        } else {
            // Without a previous read date, no previous value is shown at all.
            previousReadingView?.text = context.getString(R.string.no_previous_reading)
            previousReadingValueTextView?.visibility = View.GONE
        }

        readingEditText?.gravity = Gravity.END
        // This filter also trims restored text appended further down, since appended text passes
        // through the filters.
        readingEditText?.filters = arrayOf(InputFilter.LengthFilter(maxEntryLength))
        readingEditText?.tag = registerIndex

        if (isLast) {
            // Add "submit readings" keyboard action to last register
            readingEditText?.imeOptions = EditorInfo.IME_ACTION_GO
            // Only the last row gets the Go action, so finishing the final register submits the
            // readings.
            readingEditText?.customSoftKeyboardAction { sendSubmission() }
        }

        readingEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                // Text that is not a number, including a cleared field, is stored as 0f rather
                // than removed.
                val value = try {
                    s.toString().toFloat()
                } catch (exception: Exception) {
                    0f
                }

                // registerIndex is the register's position in the list, and the view model stores
                // the value under that index.
                viewModel.setRegisterReadValue(registerIndex, value)

                previousReadingValueTextView?.let {
                    // Matches the entry text size to the previous value's size in pixels; nothing
                    // changes if that view is missing.
                    readingEditText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, it.textSize)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        if (addedReading != null) {
            // Appended after the watcher is attached, so restored text also refills the view
            // model's value for this index.
            readingEditText?.append(addedReading)
        }

        return registerView
    }

    // Caps the ratio at 1, then grows spacing linearly past a width of 244 px up to a maximum.
    // Example at ratio 1: width 800 gives (556 × 0.00077) + 0.1 ≈ 0.528, and width 1000 gives
    // about 0.682, which is capped to 0.6. A null or 0 width gives the base 0.1, and widths under
    // 244 fall below the base.
    private fun calculateApplicableLetterSpacing(view: View?, initialPixelRatio: Float) =
        minOf(1f, initialPixelRatio).let { pixelRatio ->
            val baseLetterSpacing = 0.1f.times(pixelRatio)
            val maxLetterSpacing = 0.6f.times(pixelRatio)
            val spacingIncreasePerPixel = pixelRatio.times(0.00077f)
            // Spacing grows with the view's width beyond 244 pixels
            val applicableLetterSpacing = (view?.width?.takeIf { it > 0 }?.minus(244f) ?: 0f)
                .times(spacingIncreasePerPixel)
                .plus(baseLetterSpacing)
            if (applicableLetterSpacing > maxLetterSpacing) maxLetterSpacing else applicableLetterSpacing
        }

    internal fun showDatePicker() {

        // Seeds the dialog with the stored read date; Calendar months are 0-based, which is what
        // DatePickerDialog expects.
        val calendar = viewModel.readDate

        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        // The callback's view, year, month and dayOfMonth shadow the outer names; here view is the
        // DatePicker.
        val dialog = DatePickerDialog(view.context, DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->

            viewModel.setReadDate(year, month, dayOfMonth)

            billDateTextView?.text = view.context.getString(
                    R.string.meter_reading_taken_date,
                    viewModel.getReadDateString()
            )

        }, year, month, day)

        val datePicker = dialog.datePicker
        val period = Date().time
        // Setting maxDate to the current time stops dates after today from being picked.
        datePicker.maxDate = period

        dialog.show()
    }

}
