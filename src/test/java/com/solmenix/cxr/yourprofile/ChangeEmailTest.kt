/*
 * Tests the change-email screen reached from the profile. A valid change sends a confirmation link
 * to the new address and leaves the stored address as it was. Missing or invalid input shows field
 * errors, and a wrong password shows the generic dialog. The forgotten-password button mails a
 * reset link to the current address.
 */
package com.solmenix.cxr.yourprofile

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.solmenix.cxr.R
import com.solmenix.cxr.yourprofile.changeemail.ChangeEmailFragment
import com.solmenix.cxr.yourprofile.main.YourProfileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChangeEmailTest : ProfileTest() {

    /**
     * Id of the logged-in user in the server state; the confirmation link carries it as uuid.
     */
    private val userId = "5b0f4f2e-8a63-4c1d-9d5e-2f1a7c3b9e01"

    private fun openChangeEmail() = openYourProfile().also { activity ->
        activity.tapText("Email")
        waitFor { activity.visibleFragment() is ChangeEmailFragment }
    }

    @Test
    fun changeEmailSendsAConfirmationLinkToTheNewAddress() {
        val activity = openChangeEmail()
        // Before any change, the screen shows the current address.
        assertEquals("alex.morgan@example.com", activity.visibleFragment()!!.textOf(R.id.emailTextView))
        activity.type(R.id.newEmailEditText, "alex.new@example.com")
        activity.type(R.id.passwordEditText, "password1")
        activity.tap(R.id.submitButton)

        waitFor { activity.dialog()?.title() == "Check your email" }
        assertEquals(
            "We've sent an email to alex.new@example.com. Tap the link in it to confirm your new address.",
            activity.dialog()!!.message()
        )
        val link = server.state.lastEmail("alex.new@example.com")!!.link
        // Only the prefix is checked; the token after emailtoken= is not.
        assertTrue(link, link.startsWith("exampleenergy://verify-email-change?uuid=$userId&emailtoken="))
        // The server keeps the old address until the link is opened.
        assertEquals("alex.morgan@example.com", server.state.users.first { it.id == userId }.email)

        // Closing the dialog returns to the profile screen.
        activity.dialog()!!.tapPrimary()
        waitFor { activity.visibleFragment() is YourProfileFragment }
    }

    @Test
    fun changeEmailNeedsAValidEmailAndTheCurrentPassword() {
        val activity = openChangeEmail()
        val screen = activity.visibleFragment()!!
        fun error(id: Int) = screen.requireView().findViewById<TextInputLayout>(id).error?.toString()

        // Go on the keyboard with both fields empty validates both fields at once.
        activity.screenView<EditText>(R.id.passwordEditText).onEditorAction(EditorInfo.IME_ACTION_GO)
        waitFor { error(R.id.passwordTextInputLayout) == "Please enter your password." }
        assertEquals("This email address isn't valid.", error(R.id.newEmailTextInputLayout))

        // An address with no dot in its domain fails the email check, while the password error
        // clears as soon as a password is typed.
        activity.type(R.id.newEmailEditText, "alex.new@example")
        activity.type(R.id.passwordEditText, "password1")
        waitFor { error(R.id.passwordTextInputLayout) == null }
        activity.tap(R.id.submitButton)
        waitFor { error(R.id.newEmailTextInputLayout) == "This email address isn't valid." }

        activity.type(R.id.newEmailEditText, "alex.new@example.com")
        activity.type(R.id.passwordEditText, "wrongpassword")
        activity.tap(R.id.submitButton)
        waitFor { activity.dialog()?.title() == "Something went wrong" }
        // A wrong password issues no token and sends no email.
        assertTrue(server.state.issuedTokens.isEmpty())
        assertNull(server.state.lastEmail("alex.new@example.com"))
    }

    @Test
    fun forgottenPasswordSendsAResetLinkToTheCurrentEmail() {
        val activity = openChangeEmail()
        // This needs no typed input; the reset link goes to the current address, not a new one.
        activity.tap(R.id.forgottenPasswordButton)
        waitFor { activity.dialog()?.title() == "Check your email" }
        assertEquals(
            "We've sent an email to alex.morgan@example.com with a link to reset your password.",
            activity.dialog()!!.message()
        )
        assertEquals("Reset your password", server.state.lastEmail("alex.morgan@example.com")!!.subject)
    }
}
