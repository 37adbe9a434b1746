/*
 * Drives the password reset flow against the server and checks the result in the server's stored
 * state. The first test asks the server for a reset, opens the app from the emailed link, sets a
 * matching pair of new passwords and then logs in with them. The second test opens a hand-built
 * link carrying a token the server never issued. It checks the form's own rules first: at least
 * eight characters, and both fields equal. It then checks that the server refuses the link and
 * keeps the old password.
 */
package com.solmenix.cxr.login.password

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.login.idleMain
import com.solmenix.cxr.login.messageText
import com.solmenix.cxr.login.startAppWithLink
import com.solmenix.cxr.login.send
import com.solmenix.cxr.login.shownDialog
import com.solmenix.cxr.login.userPreferences
import com.solmenix.cxr.main.MainFragment
import com.solmenix.cxr.utils.SolmenixButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class PasswordResetTest : AppTest() {
    /**
     * A getter, so each read fetches the user again and assertions see the password the server
     * holds now; the !! fails the test if no user has this email.
     */
    private val user get() = server.state.userByEmail("alex.morgan@example.com")!!

    @Test
    fun theEmailedLinkSetsANewPasswordAndLogsIn() {
        // The reset request goes straight to the server rather than through the screens, so the
        // test can start from the emailed link; 200 shows the request was accepted.
        assertEquals(200, server.send("POST", "/auth/v2/password-reset-tokens", """{"email":"alex.morgan@example.com"}"""))
        val activity = startAppWithLink(server.state.lastEmail("alex.morgan@example.com")!!.link)
        waitFor { activity.visibleFragment() is PasswordFragment }
        assertEquals(activity.getString(R.string.reset_your_password), activity.screenView<TextView>(R.id.titleTextView).text.toString())

        activity.type(R.id.passwordEditText, "newpassword1")
        activity.type(R.id.confirmPasswordEditText, "newpassword1")
        // Tapping before submit is enabled would do nothing, so the test waits until both fields
        // hold the same valid password.
        waitFor { activity.screenView<SolmenixButton>(R.id.submitButton).isEnabled }
        activity.tap(R.id.submitButton)
        waitFor { activity.visibleFragment() is PasswordSetFragment }
        assertEquals("newpassword1", user.password)

        activity.tap(R.id.autoLogin)
        // Logging in and loading the main screen gets a longer wait than the default.
        waitFor(60_000) { activity.visibleFragment() is MainFragment }
        // The user id kept in preferences must match the server's id for this email, showing the
        // login used the reset account.
        assertEquals(user.id, userPreferences().userId)
    }

    @Test
    fun aNewPasswordNeedsEightCharactersTwiceAndALinkTheServerIssued() {
        // The token "madeup" was never issued, so the screen accepts the link but the server must
        // refuse the submit; %40 is the URL-encoded @ of the email.
        val activity = startAppWithLink("exampleenergy://forgot-password?uuid=${user.id}&resettoken=madeup&emailaddress=alex.morgan%40example.com")
        waitFor { activity.visibleFragment() is PasswordFragment }
        val submit = activity.screenView<SolmenixButton>(R.id.submitButton)
        val passwordLayout = activity.screenView<TextInputLayout>(R.id.passwordTextInputLayout)
        val confirmLayout = activity.screenView<TextInputLayout>(R.id.confirmPasswordTextInputLayout)
        // GO on the confirm field runs the form's checks and shows errors even while submit is
        // disabled, which tapping the disabled button could not do.
        fun pressGo() = activity.screenView<EditText>(R.id.confirmPasswordEditText).onEditorAction(EditorInfo.IME_ACTION_GO)

        // Seven characters, one short of the eight required, typed the same in both fields.
        activity.type(R.id.passwordEditText, "short12")
        activity.type(R.id.confirmPasswordEditText, "short12")
        idleMain()
        assertFalse(submit.isEnabled)
        pressGo()
        assertEquals(activity.getString(R.string.your_new_password_needs_8_chars), passwordLayout.error)
        // The length error shows only on the first field; the confirm field is left without an
        // error.
        assertNull(confirmLayout.error)

        activity.type(R.id.passwordEditText, "newpassword1")
        // Both entries are long enough but differ, so now only the confirm field gets an error.
        activity.type(R.id.confirmPasswordEditText, "newpassword2")
        idleMain()
        assertFalse(submit.isEnabled)
        pressGo()
        assertNull(passwordLayout.error)
        assertEquals(activity.getString(R.string.these_passwords_dont_match), confirmLayout.error)

        activity.type(R.id.confirmPasswordEditText, "newpassword1")
        waitFor { submit.isEnabled }
        activity.tap(R.id.submitButton)
        waitFor { activity.shownDialog() != null }
        assertEquals("This password link is not valid", activity.shownDialog()!!.messageText)
        // The refused link leaves the user's original password in place.
        assertEquals("password1", user.password)
    }
}
