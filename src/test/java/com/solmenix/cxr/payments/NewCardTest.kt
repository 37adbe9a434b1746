/*
 * Tests adding a new card from the Pay tab. This covers entering card details and the name,
 * choosing the account's billing address or a new one found by postcode or typed by hand, and the
 * checks that reject bad entries. Private helpers open the add-card screen through the third
 * method row, fill the card widget's first three child fields, and read the new card from the
 * payment view model. The new card lives only on the view model until payment, when the server
 * records a method id made from it.
 */
package com.solmenix.cxr.payments

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.FragmentActivity
import com.google.android.material.textfield.TextInputLayout
import com.solmenix.cxr.R
import com.solmenix.cxr.business.model.NewPaymentCard
import com.solmenix.cxr.main.tapTab
import com.solmenix.cxr.payments.addcard.AddNewBillingAddressFragment
import com.solmenix.cxr.payments.addcard.AddPaymentCardFragment
import com.solmenix.cxr.payments.makeapayment.MakePaymentConfirmationFragment
import com.solmenix.cxr.payments.makeapayment.MakePaymentFragment
import com.solmenix.cxr.payments.paymentfailure.PaymentFailureFragment
import com.stripe.android.view.CardInputWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NewCardTest : PaymentsTest() {

    private fun FragmentActivity.openAddCard(): AddPaymentCardFragment {
        tapTab(this, R.string.pay_bill)
        val payment = loadedPayment()
        // Row 2 is the add-card row, after the two saved cards.
        chooseCardRow(payment, 2)
        waitFor { visibleFragment() is AddPaymentCardFragment }
        return visibleFragment() as AddPaymentCardFragment
    }

    private fun AddPaymentCardFragment.enterCard(number: String, expiry: String, cvc: String) {
        val widget = view<CardInputWidget>(R.id.cardDetailsInput)
        // The widget's first three children are filled as number, expiry and cvc, in that order,
        // with setText rather than typed keys.
        listOf(number, expiry, cvc).forEachIndexed { i, text -> (widget.getChildAt(i) as EditText).setText(text) }
    }

    private fun FragmentActivity.openNewAddress(addCard: AddPaymentCardFragment): AddNewBillingAddressFragment {
        addCard.view<View>(R.id.addAddressButton).performClick()
        waitFor { visibleFragment() is AddNewBillingAddressFragment }
        return visibleFragment() as AddNewBillingAddressFragment
    }

    /**
     * Null while no card is chosen or while the chosen method is not a NewPaymentCard.
     */
    private fun MakePaymentFragment.newCard() = makePaymentViewModel.paymentMethod.value?.card as? NewPaymentCard

    @Test
    fun newCardWithTheAccountBillingAddressPaysWithTheStripePaymentMethodMadeFromIt() {
        val activity = startLoggedIn()
        val addCard = activity.openAddCard()
        waitFor { addCard.text(R.id.accountBillingAddressValue).isNotEmpty() }
        assertEquals("12 Orchard Lane, Thornbury Green, Norwich, NR1 4AB", addCard.text(R.id.accountBillingAddressValue))
        addCard.enterCard("5555 5555 5555 4444", "1230", "123")
        activity.type(R.id.nameOnCardEditText, "Alex Morgan")
        // Ticking the default box while remember is left as it starts gives saveCard and
        // defaultCard both true.
        addCard.view<CheckBox>(R.id.useAsDefaultCheckbox).performClick()
        activity.tap(R.id.addCardButton)

        val payment = activity.loadedPayment()
        waitFor { payment.isVisible && payment.newCard() != null }
        assertEquals("Card ending 4444", payment.text(R.id.paymentMethodTextView))
        assertEquals(listOf("Alex Morgan", "12 Orchard Lane", true, true),
            payment.newCard()!!.run { listOf(cardholderName, billingAddress.address1, saveCard, defaultCard) })
        activity.tap(R.id.payButton)
        waitFor { activity.visibleFragment() is MakePaymentConfirmationFragment }
        activity.tap(R.id.confirmPaymentButton)
        // Stripe is not set to paid, so confirmation ends on the failure screen, but the payment
        // is still recorded with a method id built from the new card.
        waitFor { activity.visibleFragment() is PaymentFailureFragment }
        val recorded = server.state.payments("200001").last()
        assertEquals(4250L, recorded["amount"])
        assertTrue(recorded["methodId"].toString().startsWith("pm_mastercard_4444_"))
    }

    @Test
    fun newBillingAddressFoundByPostcodeIsSelectedForTheNewCard() {
        val activity = startLoggedIn()
        val address = activity.openNewAddress(activity.openAddCard())
        activity.type(R.id.postcodeLookUpEditText, "nr1 4ab")
        activity.tap(R.id.lookUpAddressButton)
        val spinner = address.view<AppCompatSpinner>(R.id.addressesDropDownList)
        // The lookup fills the dropdown with four entries; index 3 is the address checked below.
        waitFor { (spinner.adapter?.count ?: 0) == 4 }
        spinner.setSelection(3)
        waitFor { address.text(R.id.addressLineOneEditText).isNotEmpty() }
        assertEquals(listOf("Orchard Cottage, 14 Orchard Lane", "Norwich", "Norfolk", "NR1 4AB"),
            listOf(R.id.addressLineOneEditText, R.id.addressTownEditText, R.id.addressCountyEditText, R.id.addressPostcodeTwoEditText).map(address::text))
        // The add button enables only once the chosen address has filled the required fields.
        waitFor { address.view<View>(R.id.addBillingAddressButton).isEnabled }
        activity.tap(R.id.addBillingAddressButton)

        waitFor { activity.visibleFragment() is AddPaymentCardFragment }
        val addCard = activity.visibleFragment() as AddPaymentCardFragment
        val newAddress = addCard.view<View>(R.id.billingAddressNew)
        waitFor { newAddress.visibility == View.VISIBLE }
        assertEquals("Orchard Cottage, 14 Orchard Lane", newAddress.findViewById<TextView>(R.id.accountBillingAddressLabel).text.toString())
        addCard.enterCard("4242424242424242", "1230", "123")
        activity.type(R.id.nameOnCardEditText, "Alex Morgan")
        activity.tap(R.id.addCardButton)
        val payment = activity.loadedPayment()
        waitFor { payment.newCard() != null }
        // The new card's address keeps line one, with the town in address3 and the postcode.
        assertEquals(listOf("Orchard Cottage, 14 Orchard Lane", "Norwich", "NR1 4AB"), payment.newCard()!!.billingAddress.run { listOf(address1, address3, postcode) })
    }

    @Test
    fun cardDetailsAndNameAreCheckedBeforeTheCardIsUsed() {
        val activity = startLoggedIn()
        val addCard = activity.openAddCard()
        val cardError = addCard.view<TextView>(R.id.cardDetailsInputErrorText)
        fun addRejected() {
            activity.tap(R.id.addCardButton)
            // The always-true condition ends the wait at once; the screen must then still be the
            // add-card form with the card error showing.
            waitFor { true }
            assertTrue(activity.visibleFragment() is AddPaymentCardFragment)
            assertEquals(View.VISIBLE, cardError.visibility)
            assertEquals("Please check your card details.", cardError.text.toString())
        }

        // An empty form fails both the card check and the name check.
        addRejected()
        assertEquals("Please enter the name on the card.", addCard.view<TextInputLayout>(R.id.nameOnCardTextInputLayout).error)
        activity.type(R.id.nameOnCardEditText, "Alex Morgan")
        // Each of the next entries has one bad part: a number whose last digit fails the check
        // digit, an expired date, then a two-digit cvc.
        addCard.enterCard("4242424242424241", "1230", "123")
        addRejected()
        addCard.enterCard("4242424242424242", "0120", "123")
        addRejected()
        addCard.enterCard("4242424242424242", "1230", "12")
        addRejected()

        // Unticking remember card disables the default box and leaves both flags false on the new
        // card.
        activity.tap(R.id.rememberCardDetailsCheckbox)
        assertFalse(addCard.view<CheckBox>(R.id.useAsDefaultCheckbox).isEnabled)
        addCard.enterCard("4242424242424242", "1230", "123")
        activity.tap(R.id.addCardButton)
        val payment = activity.loadedPayment()
        waitFor { payment.newCard() != null }
        assertEquals(listOf(false, false), payment.newCard()!!.run { listOf(saveCard, defaultCard) })
    }

    @Test
    fun billingAddressNeedsAKnownPostcodeOrLineOneTownAndPostcode() {
        val activity = startLoggedIn()
        val address = activity.openNewAddress(activity.openAddCard())
        val postcodeLayout = address.view<TextInputLayout>(R.id.postcodeTextLayout)
        // An empty postcode fails at once, while an unknown postcode fails only after the server
        // replies, hence the wait.
        activity.tap(R.id.lookUpAddressButton)
        assertEquals("Please enter a postcode.", postcodeLayout.error)
        activity.type(R.id.postcodeLookUpEditText, "ZZ9 9ZZ")
        activity.tap(R.id.lookUpAddressButton)
        waitFor { postcodeLayout.error == "We couldn't find any addresses for this postcode." }

        // Manual entry reveals the address fields; with line one and town but no postcode, the add
        // button stays disabled.
        address.view<CheckBox>(R.id.addAddressManuallyCheckBox).performClick()
        assertEquals(View.VISIBLE, address.view<View>(R.id.billingAddressInputHolder).visibility)
        activity.type(R.id.addressLineOneEditText, "3 Quay Street")
        activity.type(R.id.addressTownEditText, "Norwich")
        waitFor { true }
        assertFalse(address.view<View>(R.id.addBillingAddressButton).isEnabled)
        // The keyboard Go action on the postcode field runs validation, which marks only the empty
        // postcode.
        address.view<EditText>(R.id.addressPostcodeTwoEditText).onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals(listOf(null, null, "Please enter a postcode."),
            listOf(R.id.addressLineOneTextLayout, R.id.addressTownTextLayout, R.id.addressPostcodeTwoTextLayout).map { address.view<TextInputLayout>(it).error?.toString() })

        activity.type(R.id.addressPostcodeTwoEditText, "NR3 1AA")
        // A valid postcode enables the button, and the typed line one then shows as the new
        // billing address.
        waitFor { address.view<View>(R.id.addBillingAddressButton).isEnabled }
        activity.tap(R.id.addBillingAddressButton)
        waitFor { activity.visibleFragment() is AddPaymentCardFragment }
        val newAddress = (activity.visibleFragment() as AddPaymentCardFragment).view<View>(R.id.billingAddressNew)
        waitFor { newAddress.visibility == View.VISIBLE }
        assertEquals("3 Quay Street", newAddress.findViewById<TextView>(R.id.accountBillingAddressLabel).text.toString())
    }
}
