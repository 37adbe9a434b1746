/*
 * Draws a Material-style frame and error message around a Stripe CardInputWidget, and tracks
 * whether the card block is focused and whether its values are invalid. Text watchers on the card
 * number, expiry and CVC fields copy each edit into inputValues and show a selected, error-free
 * frame while the user types. Focus changes inside the widget, or into any sibling view, re-check
 * the fields that are filled in. Every state change goes through setCardDetailsInputState, which
 * records both flags, picks one of four backgrounds and shows or hides the error text.
 */
package com.solmenix.cxr.payments.addcard

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.solmenix.cxr.R
import com.stripe.android.CardUtils
import com.stripe.android.model.CardBrand
import com.stripe.android.view.CardInputListener
import com.stripe.android.view.CardInputWidget
import java.util.Calendar

class MaterialCardDetailsWidget(
    private val cardDetailsInput: CardInputWidget,
    private val errorText: TextView,
    private val siblingInputs: Array<View>
) {

    /**
     * These are the last flags passed to setCardDetailsInputState. setSelected reuses
     * inputHasError and validate reuses isInputSelected, so one flag can change without losing the
     * other.
     */
    private var isInputSelected: Boolean = false
    private var inputHasError: Boolean = false

    private enum class InputState {
        UNSELECTED, SELECTED, ERROR_UNSELECTED, ERROR_SELECTED;

        companion object {
            val background = mapOf(
                UNSELECTED to R.drawable.text_input_unselected,
                SELECTED to R.drawable.text_input_selected,
                ERROR_UNSELECTED to R.drawable.text_input_error_unselected,
                ERROR_SELECTED to R.drawable.text_input_error_selected
            )
        }

    }

    /**
     * Holds the latest text of each field, and each starts empty. It is written only by
     * storeValueForField, so a field that was never touched counts as empty rather than invalid.
     */
    private val inputValues: MutableMap<InputField, String> =
        mutableMapOf(
            InputField.CARD_NUMBER to "",
            InputField.EXPIRY to "",
            InputField.CVC to ""
        )

    init {
        addFocusingListeners()
        addTextChangedListeners()
    }

    enum class InputField {
        CARD_NUMBER, EXPIRY, CVC
    }

    fun setSelected(isSelected: Boolean) {
        setCardDetailsInputState(isSelected, inputHasError)
    }

    private fun addFocusingListeners() {
        cardDetailsInput.setCardInputListener(object : CardInputListener {
            override fun onCardComplete() {
                // no-op
            }

            override fun onExpirationComplete() {
                // no-op
            }

            override fun onCvcComplete() {
                // no-op
            }

            override fun onFocusChange(focusField: String) {
                // Any focus change inside the card widget marks it selected, and it shows an error
                // only for fields that already hold text.
                setCardDetailsInputState(
                    isSelected = true,
                    hasError = hasInvalidData()
                )
            }
        })

        siblingInputs.forEach {
            it.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    setCardDetailsInputState(
                        isSelected = false,
                        hasError = hasInvalidData()
                    )
                }
            }
        }

    }

    private fun addTextChangedListeners() {
        cardDetailsInput.setCardNumberTextWatcher(CustomTextWatcher(this, InputField.CARD_NUMBER))
        cardDetailsInput.setExpiryDateTextWatcher(CustomTextWatcher(this, InputField.EXPIRY))
        cardDetailsInput.setCvcNumberTextWatcher(CustomTextWatcher(this, InputField.CVC))
    }

    private class CustomTextWatcher(
        private val input: MaterialCardDetailsWidget,
        private val field: InputField
    ) : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Typing clears the error so a red frame does not stay on partial input. The value is
            // checked again on the next focus change or validate call.
            input.setCardDetailsInputState(
                isSelected = true,
                hasError = false
            )
            input.storeValueForField(s.toString(), field)
        }

        override fun afterTextChanged(s: Editable?) {
            // no-op
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // no-op
        }
    }

    fun setCardDetailsInputState(isSelected: Boolean, hasError: Boolean) {
        inputHasError = hasError
        isInputSelected = isSelected

        // For example, hasError true with isSelected false gives ERROR_UNSELECTED and its
        // error_unselected drawable.
        val state = when {
            hasError -> {
                when (isSelected) {
                    true -> InputState.ERROR_SELECTED
                    else -> InputState.ERROR_UNSELECTED
                }
            }
            else -> {
                when (isSelected) {
                    true -> InputState.SELECTED
                    else -> InputState.UNSELECTED
                }
            }
        }
        InputState.background[state]?.let { cardDetailsInput.setBackgroundResource(it) }
        // Passing 0 hides the error text.
        showCardDetailsErrorText(if (hasError) R.string.card_details_error else 0)
    }

    fun storeValueForField(value: String, field: InputField) {
        inputValues[field] = value
    }

    private fun hasInvalidData(): Boolean {
        // Empty fields are skipped, so a blank form passes this check. For example, an empty
        // number with expiry "13/25" fails the month range and makes the result true.
        return inputValues.keys
            .filter { !inputValues[it].isNullOrEmpty() }
            .any {
                when (it) {
                    InputField.CARD_NUMBER -> {
                        !CardUtils.isValidCardNumber(inputValues[it])
                    }
                    InputField.EXPIRY -> {
                        !validateExpiry(inputValues[it])
                    }
                    InputField.CVC -> {
                        !validateCVC(inputValues[it])
                    }
                }
            }
    }

    fun validate() {
        // Unlike the focus checks, this also treats empty fields as errors, and it keeps the
        // current selection flag.
        setCardDetailsInputState(
            isSelected = isInputSelected,
            hasError = hasInvalidData() || hasEmptyField()
        )
    }

    private fun hasEmptyField(): Boolean {
        return inputValues.keys
            .any { inputValues[it].isNullOrEmpty() }
    }

    private fun isDateValid(month: Int, year: Int): Boolean {
        val calendar = Calendar.getInstance()
        val currentYear = calendar[Calendar.YEAR]
        // Calendar.MONTH is zero-based while month is 1-12
        val currentMonth = calendar[Calendar.MONTH]
        // For example, in June MONTH is 5, so expiry month 6 of this year passes and month 5
        // fails. Any later year passes.
        return year > currentYear || year == currentYear && month > currentMonth
    }

    private fun validateExpiry(expiry: String?): Boolean {
        if (expiry == null) {
            return false
        }

        val parts = expiry.split("/")
        // Only the exact MM/YY shape gets past this check, such as "04/27". Inputs like "4/27" or
        // "04/2027" return false before any parsing.
        if (parts.size != 2 || parts[0].length != 2 || parts[1].length != 2) {
            return false
        }

        try {
            val month = parts[0].toInt()
            // Two-digit years are read as 20YY, so "27" becomes 2027. With the 2019 lower bound,
            // years 00 to 18 are rejected.
            val year = "20${parts[1]}".toInt()
            return (month in 1..12 && year in 2019..9999 && isDateValid(
                month,
                year
            ))
        } catch (e: NumberFormatException) {
            // Non-digit parts such as "ab/cd" throw in toInt and count as invalid.
            return false
        }
    }

    private fun validateCVC(cvc: String?): Boolean {
        if (cvc == null) return false
        // Only the length is checked: 4 digits for American Express, 3 for every other brand.
        val brand = CardUtils.getPossibleCardBrand(inputValues[InputField.CARD_NUMBER])
        return cvc.length == if (brand == CardBrand.AmericanExpress) 4 else 3
    }

    private fun showCardDetailsErrorText(errorId: Int) {
        // Zero or any negative id hides the text. INVISIBLE keeps the text's layout space, so
        // nearby views do not shift.
        if (errorId > 0) {
            errorText.text = errorText.context.getString(errorId)
            errorText.visibility = View.VISIBLE
        } else {
            errorText.visibility = View.INVISIBLE
        }
    }

}
