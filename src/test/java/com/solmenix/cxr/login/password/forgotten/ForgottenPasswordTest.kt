/*
 * Walks the forgotten-password screen from the login screen. Submit stays off until an email is
 * typed, the reset request sends a link to that address, the check-your-email screen names it, and
 * the back button returns to login.
 */
package com.solmenix.cxr.login.password.forgotten

import android.widget.TextView
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.login.email.check.CheckYourEmailFragment
import com.solmenix.cxr.login.idleMain
import com.solmenix.cxr.login.main.LoginFragment
import com.solmenix.cxr.login.openLogIn
import com.solmenix.cxr.utils.SolmenixButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ForgottenPasswordTest : AppTest() {

    @Test
    fun aResetRequestEmailsTheLinkAndShowsCheckYourEmail() {
        val activity = openLogIn()
        activity.tap(R.id.forgottenPasswordButton)
        waitFor { activity.visibleFragment() is ForgottenPasswordFragment }
        // Lets queued main-thread work finish so the button shows its state for an empty field
        // before the assert.
        idleMain()
        assertFalse(activity.screenView<SolmenixButton>(R.id.submitEmailButton).isEnabled)

        activity.type(R.id.emailEditText, "alex.morgan@example.com")
        waitFor { activity.screenView<SolmenixButton>(R.id.submitEmailButton).isEnabled }
        activity.tap(R.id.submitEmailButton)

        waitFor { activity.visibleFragment() is CheckYourEmailFragment }
        assertEquals(activity.getString(R.string.check_your_email), activity.screenView<TextView>(R.id.titleTextView).text.toString())
        assertTrue(activity.screenView<TextView>(R.id.emailSentTextView).text.contains("alex.morgan@example.com"))
        // The server recorded an email for this address whose link uses the app's forgot-password
        // scheme.
        assertTrue(server.state.lastEmail("alex.morgan@example.com")!!.link.startsWith("exampleenergy://forgot-password?"))

        activity.tap(R.id.backToButton)
        waitFor { activity.visibleFragment() is LoginFragment }
    }
}
