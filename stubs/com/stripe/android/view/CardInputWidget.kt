// Stand-in for the Stripe Android SDK, which no registry serves: only the members this app calls.
package com.stripe.android.view

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import com.stripe.android.CardUtils
import com.stripe.android.model.Card

/**
 * Three fields in a row: card number, expiry (MM/YY, the slash is added while typing) and CVC.
 */
class CardInputWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    /**
     * Digits are not split into groups with spaces and no brand icon is shown, whereas the Stripe
     * widget formats the number as it is typed and shows the brand.
     */
    private val numberField = field("Card number", InputType.TYPE_CLASS_NUMBER, 19, 2f)
    private val expiryField = field("MM/YY", InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE, 5, 1f)
    /**
     * The length limit stays at 4 whatever the brand, while the Stripe CVC field sets it from the
     * detected brand: 4 for American Express and 3 for the others.
     */
    private val cvcField = field("CVC", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, 4, 1f)

    private var cardInputListener: CardInputListener? = null
    private var numberWatcher: TextWatcher? = null
    private var expiryWatcher: TextWatcher? = null
    private var cvcWatcher: TextWatcher? = null

    init {
        orientation = HORIZONTAL
        numberField.onFocus(FOCUS_CARD)
        expiryField.onFocus(FOCUS_EXPIRY)
        cvcField.onFocus(FOCUS_CVC)
        numberField.afterChange {
            // This only notifies the listener, whereas the Stripe widget also moves focus on to
            // the expiry field once a complete number is entered.
            if (CardUtils.isValidCardNumber(it)) cardInputListener?.onCardComplete()
        }
        expiryField.afterChange {
            val formatted = formatExpiry(it)
            if (formatted != it) {
                expiryField.setText(formatted)
                expiryField.setSelection(formatted.length)
            } else if (parseExpiry(it) != null) {
                cardInputListener?.onExpirationComplete()
            }
        }
        cvcField.afterChange {
            if (CardUtils.isValidCvc(it, CardUtils.getPossibleCardBrand(numberField.text.toString()))) cardInputListener?.onCvcComplete()
        }
    }

    /**
     * Null unless the number passes its checks, the expiry is this month or later and the CVC
     * length fits the brand. The year is given in full, e.g. 2030.
     */
    val card: Card?
        get() {
            val number = numberField.text.toString().filter { it.isDigit() }
            val cvc = cvcField.text.toString()
            val (month, year) = parseExpiry(expiryField.text.toString()) ?: return null
            val valid = CardUtils.isValidCardNumber(number) &&
                CardUtils.isExpiryInFuture(month, year) &&
                CardUtils.isValidCvc(cvc, CardUtils.getPossibleCardBrand(number))
            return if (valid) Card(number, month, year, cvc) else null
        }

    fun setCardInputListener(listener: CardInputListener?) {
        cardInputListener = listener
    }

    fun setCardNumberTextWatcher(watcher: TextWatcher?) {
        numberField.swapWatcher(numberWatcher, watcher)
        numberWatcher = watcher
    }

    fun setExpiryDateTextWatcher(watcher: TextWatcher?) {
        expiryField.swapWatcher(expiryWatcher, watcher)
        expiryWatcher = watcher
    }

    fun setCvcNumberTextWatcher(watcher: TextWatcher?) {
        cvcField.swapWatcher(cvcWatcher, watcher)
        cvcWatcher = watcher
    }

    private fun field(hint: String, inputType: Int, maxLength: Int, weight: Float): EditText =
        EditText(context).also {
            it.hint = hint
            it.inputType = inputType
            it.filters = arrayOf(InputFilter.LengthFilter(maxLength))
            it.setSingleLine()
            addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, weight))
        }

    private fun EditText.onFocus(focusField: String) {
        setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) cardInputListener?.onFocusChange(focusField)
        }
    }

    private fun EditText.afterChange(action: (String) -> Unit) {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = action(s.toString())
        })
    }

    private fun EditText.swapWatcher(old: TextWatcher?, new: TextWatcher?) {
        old?.let { removeTextChangedListener(it) }
        new?.let { addTextChangedListener(it) }
    }

    /**
     * Up to four digits, with a slash after the month once a third digit is typed: "073" gives
     * "07/3".
     */
    private fun formatExpiry(text: String): String {
        val digits = text.filter { it.isDigit() }.take(4)
        return if (digits.length > 2) digits.take(2) + "/" + digits.drop(2) else digits
    }

    /**
     * "MM/YY" to month and full year, or null when incomplete or the month is not 1-12.
     */
    private fun parseExpiry(text: String): Pair<Int, Int>? {
        val parts = text.split("/")
        if (parts.size != 2 || parts[0].length != 2 || parts[1].length != 2) return null
        val month = parts[0].toIntOrNull() ?: return null
        val year = parts[1].toIntOrNull() ?: return null
        return if (month in 1..12) month to 2000 + year else null
    }

    private companion object {
        const val FOCUS_CARD = "focus_card"
        const val FOCUS_EXPIRY = "focus_expiry"
        const val FOCUS_CVC = "focus_cvc"
    }
}
