/*
 * Backs one meter-reading row: it collects a reading per register and a read date from the form,
 * and formats previous and submitted readings for display. Each setRegisterReadValue call stores
 * the value and then revalidates, reporting through the listener whether every register has a
 * positive reading. Dates go through the injected formatter, while strings and the formatting
 * context come from SolmenixApplication.getInstance().
 */
package com.solmenix.cxr.meterread

import android.text.SpannableString
import android.text.SpannableStringBuilder
import com.solmenix.cxr.SolmenixApplication
import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.MeterReadSubmission
import com.solmenix.cxr.network.model.MeterRegister
import com.solmenix.cxr.network.model.MeterRegisterRead
import com.solmenix.cxr.utils.SolmenixDateFormatter
import com.solmenix.cxr.utils.getReadingStyledText
import java.util.Calendar

class MeterReadViewHolderViewModel(val detailedMeter: DetailedMeter, val meterReadSubmission: MeterReadSubmission? = null, private val listener: MeterReadViewHolderViewModelListener, private val dateFormatter: SolmenixDateFormatter = SolmenixDateFormatter) {
    var readDate: Calendar = Calendar.getInstance()
    /**
     * One slot per register, indexed like detailedMeter.registers; it has zero length when
     * registers is null, so registerIndex must lie within the register count.
     */
    var readingsForRegisters: FloatArray = FloatArray(detailedMeter.registers?.count() ?: 0)

    fun setRegisterReadValue(registerIndex: Int, readValue: Float) {
        readingsForRegisters[registerIndex] = readValue
        validateForm()
    }

    /**
     * Month is zero-based as in Calendar. The time fields are zeroed so the read date falls at
     * midnight. Unlike reading changes, this does not trigger validation.
     */
    fun setReadDate(year: Int, month: Int, day: Int) {
        readDate.set(Calendar.YEAR, year)
        readDate.set(Calendar.MONTH, month)
        readDate.set(Calendar.DAY_OF_MONTH, day)
        readDate.set(Calendar.HOUR_OF_DAY, 0)
        readDate.set(Calendar.MINUTE, 0)
        readDate.set(Calendar.SECOND, 0)
        readDate.set(Calendar.MILLISECOND, 0)
    }

    fun getReadDateString(): String {
        return dateFormatter.format(readDate.time, todayStyle = SolmenixDateFormatter.TodayStyle.Capitalised, context = SolmenixApplication.getInstance())
    }

    /**
     * Uses the register's digit count, or the default length when no register is given.
     */
    fun getReadingValueMaxLength(meterRegister: MeterRegister? = null): Int {
        return meterRegister?.digits ?: MeterRegister.DefaultMaxReadingValueLength
    }

    fun getFormattedPreviousReadingDate(meterReading: MeterRegisterRead): String {
        return if (meterReading.date != null) {
            dateFormatter.format(meterReading.date)
        } else ""
    }

    /**
     * Left-pads with zeros to maxLength: 42 with 5 gives 00042, while a longer value is kept
     * whole.
     */
    fun getFormattedPreviousReadingValue(value: Long, maxLength: Int = MeterRegister.DefaultMaxReadingValueLength): String {
        return value.toString().padStart(maxLength, '0')
    }

    /**
     * Builds the submitted-date line, then appends the readings in the bold semi-bold reading
     * style.
     */
    fun getFormattedDateAndSubmittedReadingsText(): SpannableString {
        val formattedDate = if (meterReadSubmission?.date != null) {
            dateFormatter.format(meterReadSubmission?.date!!)
        } else ""
        val completeText = SolmenixApplication.getInstance().getString(R.string.submitted_readings_date, formattedDate)

        val spannableText = SpannableStringBuilder(completeText)

        val meterReadRegisters = meterReadSubmission?.registerReadings
        when {
            // A single submitted reading is shown without a rate name, padded to the first
            // register's digits or to the default length.
            meterReadRegisters?.size == 1 -> {
                val digits = detailedMeter.registers?.first()?.digits ?: MeterRegister.DefaultMaxReadingValueLength
                val registerText = getFormattedPreviousReadingValue(meterReadRegisters.first().toLong(), digits)
                spannableText.append('\n').append(registerText.getReadingStyledText(R.font.open_sans_semi_bold, characterSpacing = 0.2f, bold = true))
            } else -> {
                // Otherwise each meter register gets a line with its rate display name and the
                // submitted reading at the same index, or 0 when no readings exist.
                detailedMeter.registers?.forEachIndexed { index, meterRegister ->
                    val registerText = "\n${RateName.getRateDisplayName(meterRegister.rateName)}:   "
                    spannableText.append(registerText)

                    val maxLength = meterRegister.digits
                    val reading = meterReadSubmission?.registerReadings?.get(index)?.toLong() ?: 0L
                    val readingText = getFormattedPreviousReadingValue(reading, maxLength)
                    spannableText.append(readingText.getReadingStyledText(R.font.open_sans_semi_bold, characterSpacing = 0.2f, bold = true))
                }
            }
        }

        return SpannableString.valueOf(spannableText)
    }

    // The form can be submitted once every register has a positive reading
    private fun validateForm() {
        // A null registers list gives a null count, which never equals, so the result is false.
        // With two registers and readings [5, 0], the count is 1 against 2, which is also false.
        val formCanBeSubmitted = (readingsForRegisters.count { readingValue ->
            readingValue > 0
        } == detailedMeter.registers?.count())
        listener.onRegisterInputFormUpdated(formCanBeSubmitted)
    }
}
