/*
 * Covers online-account registration. The first step takes an account number and postcode; the
 * second takes an email, and success lands on the check-your-email screen. Malformed input is
 * rejected by the form itself. Well-formed details the server refuses (not found, already
 * registered, email in use) appear in an error card. The helpers open the registration form, fill
 * in and submit the first step, and read the error card. The tests then check the server's stored
 * users and emails.
 */
package com.solmenix.cxr.login.registration

import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.initial.InitialActivity
import com.solmenix.cxr.login.email.check.CheckYourEmailFragment
import com.solmenix.cxr.login.idleMain
import com.solmenix.cxr.login.landing.LandingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RegistrationTest : AppTest() {

    /**
     * Starts the app at the landing screen and opens the first registration step; every test
     * starts here.
     */
    private fun openRegistration(): InitialActivity {
        val activity = startApp()
        waitFor { activity.visibleFragment() is LandingFragment }
        activity.tap(R.id.registerNowButton)
        waitFor { activity.visibleFragment() is RegisterForOnlineAccountFragment }
        return activity
    }

    /**
     * Fills in both first-step fields and submits. Main-thread work is run first so the form has
     * taken in the text before continue is tapped.
     */
    private fun InitialActivity.enterAccount(accountNumber: String, postcode: String) {
        type(R.id.accountEditText, accountNumber)
        type(R.id.postcodeEditText, postcode)
        idleMain()
        tap(R.id.onlineAccountRegisterContinue)
    }

    /**
     * The error card's bold text, or null while the card is not visible, so callers can wait until
     * it appears.
     */
    private fun InitialActivity.errorCard(): String? =
        screenView<TextView>(R.id.errorBoldTextView).text.toString().takeIf { screenView<View>(R.id.errorUserCardView).visibility == View.VISIBLE }

    @Test
    fun registerWithAccountNumberPostcodeAndEmail() {
        val activity = openRegistration()
        activity.enterAccount("10000006", "LS6 2QP")
        waitFor { activity.visibleFragment() is RegisterForOnlineAccountEmailFragment }

        activity.type(R.id.emailRegisterEditText, "casey.jones@example.com")
        activity.tap(R.id.emailRegisterContinueButton)

        waitFor { activity.visibleFragment() is CheckYourEmailFragment }
        assertEquals(activity.getString(R.string.online_account_verify_email), activity.screenView<TextView>(R.id.titleTextView).text.toString())
        val user = server.state.userByEmail("casey.jones@example.com")!!
        // The server linked the new user to the customer behind this account number.
        assertEquals("100004", user.customerId)
        // Registration creates the user without a password.
        assertNull(user.password)
        assertTrue(server.state.lastEmail("casey.jones@example.com")!!.link.startsWith("exampleenergy://verify-email?"))
    }

    @Test
    fun accountDetailsAreCheckedByTheFormAndByTheServer() {
        val activity = openRegistration()

        // A seven-digit number and an empty postcode both fail the form's own checks. The errors
        // are read straight after the tap, with no wait for the server.
        activity.enterAccount("1234567", "")
        assertEquals(activity.getString(R.string.invalid_account_number), activity.screenView<TextInputLayout>(R.id.accountTextInputLayout).error)
        assertEquals(activity.getString(R.string.invalid_postcode), activity.screenView<TextInputLayout>(R.id.postcodeTextInputLayout).error)

        // A well-formed number with a postcode the server does not match for it is reported as not
        // found.
        activity.enterAccount("10000006", "AB1 2CD")
        waitFor { activity.errorCard() != null }
        assertEquals(activity.getString(R.string.registration_error_not_found), activity.errorCard())

        // An account that already has an online user is refused, and the screen stays on the first
        // step.
        activity.enterAccount("10000001", "NR1 4AB")
        waitFor { activity.errorCard() != null }
        assertEquals(activity.getString(R.string.registration_error_already_registered), activity.errorCard())
        assertTrue(activity.visibleFragment() is RegisterForOnlineAccountFragment)
    }

    @Test
    fun theEmailMustBeValidAndNotInUse() {
        val activity = openRegistration()
        activity.enterAccount("10000006", "LS6 2QP")
        waitFor { activity.visibleFragment() is RegisterForOnlineAccountEmailFragment }
        val emailLayout = activity.screenView<TextInputLayout>(R.id.emailTextInputLayout)

        // An email with nothing after the @ fails the form's check, so the layout shows the
        // enter-your-email error.
        activity.type(R.id.emailRegisterEditText, "casey.jones@")
        activity.tap(R.id.emailRegisterContinueButton)
        waitFor { emailLayout.error == activity.getString(R.string.please_enter_your_email) }

        // This email already belongs to another user; the server refuses it, and no user is
        // created for the customer.
        activity.type(R.id.emailRegisterEditText, "sam.patel@example.com")
        activity.tap(R.id.emailRegisterContinueButton)
        waitFor { activity.errorCard() != null }
        assertEquals(activity.getString(R.string.registration_email_in_use), activity.errorCard())
        assertNull(server.state.userForCustomer("100004"))
    }
}
