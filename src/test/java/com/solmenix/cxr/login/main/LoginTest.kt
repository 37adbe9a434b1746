/*
 * Exercises the log-in form against the test server. Tests cover a successful log-in and what it
 * stores, inline errors for empty fields, the dialog chosen for each kind of refused log-in, and
 * the offline dialog once the server stops. refusal logs in, reads the shown dialog as title and
 * message, then closes it with its primary button, so several refusals can run in turn on one
 * form. text builds the expected string in the same shape from resource ids.
 */
package com.solmenix.cxr.login.main

import com.appboy.Appboy
import com.google.android.material.textfield.TextInputLayout
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.initial.InitialActivity
import com.solmenix.cxr.login.password.forgotten.ForgottenPasswordFragment
import com.solmenix.cxr.login.shownDialog
import com.solmenix.cxr.login.tapPrimary
import com.solmenix.cxr.login.messageText
import com.solmenix.cxr.login.openLogIn
import com.solmenix.cxr.login.titleText
import com.solmenix.cxr.login.userPreferences
import com.solmenix.cxr.utils.SolmenixButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {

    /**
     * Types both fields and taps log in without waiting for the result.
     */
    private fun InitialActivity.logIn(email: String, password: String) {
        type(R.id.emailEditText, email)
        type(R.id.passwordEditText, password)
        tap(R.id.loginButton)
    }

    /** Logs in and returns the dialog the refusal shows, as "title / message", then closes it. */
    private fun InitialActivity.refusal(email: String, password: String): String {
        logIn(email, password)
        waitFor { shownDialog() != null }
        val dialog = shownDialog()!!
        // The dialog is closed after its texts are read, so the next refusal cannot find this one.
        return "${dialog.titleText} / ${dialog.messageText}".also { dialog.tapPrimary() }
    }

    private fun InitialActivity.text(title: Int, message: Int) = "${getString(title)} / ${getString(message)}"

    @Test
    fun logInWithEmailAndPasswordOpensTheMainTabs() {
        startLoggedIn()

        val user = server.state.userByEmail("alex.morgan@example.com")!!
        val preferences = userPreferences()
        // single fails unless the log-in made exactly one session; its token is what the
        // preferences store.
        assertEquals(server.state.sessions.single().accessToken, preferences.accessToken)
        assertEquals(user.id, preferences.userId)
        assertEquals("100001", preferences.customerId)
        assertEquals("200001", preferences.getCurrentActiveAccount()?.id)
        assertEquals("Alex", preferences.customer?.firstNames)
    }

    @Test
    fun emptyFieldsShowInlineErrorsUntilTyped() {
        val activity = openLogIn()
        val emailLayout = activity.screenView<TextInputLayout>(R.id.emailTextInputLayout)
        val passwordLayout = activity.screenView<TextInputLayout>(R.id.passwordTextInputLayout)

        activity.tap(R.id.loginButton)
        // Empty fields are caught on the form: the errors show and the server gets no session
        // request.
        waitFor { emailLayout.error != null }
        assertEquals(activity.getString(R.string.please_enter_your_email), emailLayout.error)
        assertEquals(activity.getString(R.string.please_enter_your_password), passwordLayout.error)

        activity.type(R.id.emailEditText, "alex.morgan@example.com")
        // Typing clears only the email's error; the password error stays until that field is
        // typed.
        waitFor { emailLayout.error == null }
        assertNotNull(passwordLayout.error)
        assertTrue(server.state.sessions.isEmpty())
    }

    @Test
    fun refusedLoginsGoThroughTheLegacyChecksToTheDialogTheCodePicks() {
        val activity = openLogIn()

        // Known to the legacy service as migrated: the old password is no longer valid.
        assertEquals(activity.text(R.string.generic_error_title, R.string.invalid_migration_credentials),
            activity.refusal("alex.morgan@example.com", "oldpassword1"))
        // Known to neither service.
        assertEquals(activity.text(R.string.made_a_mistake, R.string.invalid_credentials_message),
            activity.refusal("alex.morgan@example.com", "wrongpassword"))

        // A legacy account not migrated yet gets the Braze prompt and no dialog.
        val events = Appboy.getInstance(activity).loggedEvents
        // Counts earlier events of this name so the wait sees only the one this log-in adds.
        val before = events.count { it.first == "legacy_login" }
        activity.logIn("lee.legacy@example.com", "password1")
        waitFor { events.count { it.first == "legacy_login" } > before }
        // Waiting for the button to be enabled again means the log-in has ended before checking
        // that no dialog shows.
        waitFor { activity.screenView<SolmenixButton>(R.id.loginButton).isEnabled }
        assertNull(activity.shownDialog())

        // A user without a password is sent to the forgotten password screen with the email typed.
        server.state.userByEmail("sam.patel@example.com")!!.password = null
        // The passwordless refusal uses the reset title, and its primary button leads to the
        // forgotten-password screen.
        assertEquals(activity.text(R.string.reset_your_password, R.string.passwordless_message),
            activity.refusal("sam.patel@example.com", "anything"))
        waitFor { activity.visibleFragment() is ForgottenPasswordFragment }
        assertEquals("sam.patel@example.com", activity.screenView<android.widget.EditText>(R.id.emailEditText).text.toString())
        // No refused log-in stored tokens.
        assertFalse(userPreferences().hasAccessTokens())
    }

    @Test
    fun withoutTheServerTheOfflineDialogShows() {
        val activity = openLogIn()
        // The server stops after the form is open, so only the log-in request fails.
        server.stop()

        assertEquals(activity.text(R.string.unable_to_connect, R.string.unable_to_connect_message),
            activity.refusal("alex.morgan@example.com", "password1"))
    }
}
