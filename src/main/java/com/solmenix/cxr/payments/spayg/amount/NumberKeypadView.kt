package com.solmenix.cxr.payments.spayg.amount

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import com.solmenix.cxr.R

/**
 * A View implementation providing functionality for a keypad to capture numeric values.
 * It is possible to define the maximum number of whole number places and decimal places in the view attributes.
 *
 * In your layout resource apply your desired constraints to apply by providing the following:
 * - app:whole_number_places = "2"
 * - app:decimal_places = "0"
 *
 */
class NumberKeypadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : GridLayout(context, attrs, defStyleAttr, defStyleRes) {

    // Configured maximum number of digits to capture prior to the decimal place.
    private var maximumWholeNumberPlaces: Int = -1

    // Configured maximum number of digits to capture after the decimal place.
    private var maximumDecimalPlaces: Int = -1

    // The number currently entered through the keypad.
    private var currentValue: String = ""
    /**
     * Holds one listener at a time; setting a new one replaces the old.
     */
    private var mListener: OnChangeListener? = null

    init {
        // Inflate the keypad layout into this view.
        LayoutInflater.from(context).inflate(R.layout.numberpad_layout, this, true)
        // Map each digit to its corresponding Button.
        val buttonMap = mapOf(
            findViewById<AppCompatButton>(R.id.button0) to 0,
            findViewById<AppCompatButton>(R.id.button1) to 1,
            findViewById<AppCompatButton>(R.id.button2) to 2,
            findViewById<AppCompatButton>(R.id.button3) to 3,
            findViewById<AppCompatButton>(R.id.button4) to 4,
            findViewById<AppCompatButton>(R.id.button5) to 5,
            findViewById<AppCompatButton>(R.id.button6) to 6,
            findViewById<AppCompatButton>(R.id.button7) to 7,
            findViewById<AppCompatButton>(R.id.button8) to 8,
            findViewById<AppCompatButton>(R.id.button9) to 9
        )

        // Setup the listener for each digit for processing.
        buttonMap.forEach { (view, digit) ->
            view.setOnClickListener { onDigitEntered(digit) }
        }
        // Setup the listener for the decimal place enter key.
        findViewById<AppCompatButton>(R.id.buttonDecimal).apply {
            setOnClickListener { onDecimalEntered() }
        }
        findViewById<AppCompatImageButton>(R.id.buttonBackSpace).apply {
            setOnClickListener { onBackspaceEntered() }
        }

        // Parse the view attributes to extract limits.
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.NumberKeypadView,
            0, 0
        ).apply {
            // An absent attribute gives -1, which the digit checks treat as no limit.
            maximumWholeNumberPlaces = getInteger(
                R.styleable.NumberKeypadView_whole_number_places,
                -1
            )
            maximumDecimalPlaces = getInteger(R.styleable.NumberKeypadView_decimal_places, -1)
            recycle()
        }
        findViewById<AppCompatButton>(R.id.buttonDecimal).apply {
            // Only an explicit 0 hides the decimal key; unset (-1) keeps it visible.
            visibility = if (maximumDecimalPlaces == 0) View.GONE else View.VISIBLE
        }

        // Starts at "0" so the first digit replaces it rather than producing a leading zero.
        currentValue = "0"
    }

    /**
     * Wraps the value and the parent state in one Bundle; onRestoreInstanceState expects this
     * shape.
     */
    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putString("currentValue", currentValue)
        val superState = super.onSaveInstanceState()
        superState?.let {
           bundle.putParcelable("superstate", it)
        }
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            // A Bundle without the value falls back to "0".
            currentValue = state.getString("currentValue") ?: "0"
            val superState = state.getParcelable<Parcelable>("superstate")
            superState?.let {
                super.onRestoreInstanceState(it)
            }
            return
        }
        super.onRestoreInstanceState(state)
    }

    fun getCurrentValue(): String {
        return currentValue
    }

    /**
     * Neither checks the limits nor notifies the listener.
     */
    fun setCurrentValue(currentValue: String) {
        this.currentValue = currentValue
    }


    fun getMaximumWholeNumberPlaces(): Int {
        return maximumWholeNumberPlaces
    }

    fun setMaximumWholeNumberPlaces(initialMaximumWholeNumberPlaces: Int) {
        maximumWholeNumberPlaces = initialMaximumWholeNumberPlaces
    }

    fun getMaximumDecimalPlaces(): Int {
        return maximumDecimalPlaces
    }

    /**
     * Decimal key visibility is set only in init, so changing this later does not show or hide the
     * key.
     */
    fun setMaximumDecimalPlaces(initialMaximumDecimalPlaces: Int) {
        maximumDecimalPlaces = initialMaximumDecimalPlaces
    }

    // Handle the number entered.
    internal fun onDigitEntered(digit: Int) {
        // "0" is replaced outright, so entering 0 keeps "0" and entering 5 gives "5".
        if (currentValue == "0") {
            currentValue = digit.toString()
        } else {
            if (currentValue.contains(".")) {
                val decimalDigits = currentValue.substringAfter(".")
                // With decimal_places 2, "12.34" rejects further digits; with no ".", the whole
                // string length is checked against the whole number limit, so with
                // whole_number_places 2, "12" rejects a third digit.
                if (maximumDecimalPlaces >= 0 && decimalDigits.length == maximumDecimalPlaces) {
                    // We have reached the maximum allowed number of decimal places so reject the number and do not update.
                    return
                }
            } else if (maximumWholeNumberPlaces >= 0 && currentValue.length == maximumWholeNumberPlaces) {
                // We have reached the maximum allowed number of whole number places so reject the number and do not update.
                return
            }
            currentValue += digit.toString()
        }
        // Update UI

        triggerOnChangeEvent()
    }

    // Handle the decimal place
    private fun onDecimalEntered() {
        // A second "." is ignored, but the listener is still notified.
        if (!currentValue.contains(".")) {
            currentValue = currentValue + "."
        }
        // Update UI
        triggerOnChangeEvent()
    }

    // Handle backspace entered
    private fun onBackspaceEntered() {
        // Nothing to delete, so the value stays "0" and no change event fires.
        if (currentValue == "" || currentValue == "0") {
            currentValue = "0"
        } else {
            // Removes the last character: "1." becomes "1", and "5" becomes "" which resets to
            // "0".
            var newValue = currentValue.substring(0, currentValue.length - 1)
            if (newValue.isEmpty()) {
                newValue = "0"
            }
            currentValue = newValue
            // Update UI
            triggerOnChangeEvent()
        }
    }

    private fun triggerOnChangeEvent() {
        mListener?.onValueChanged(currentValue)
    }


    fun setOnChangeListener(listener: OnChangeListener) {
        mListener = listener
    }

    interface OnChangeListener {
        fun onValueChanged(value: String)
    }
}
