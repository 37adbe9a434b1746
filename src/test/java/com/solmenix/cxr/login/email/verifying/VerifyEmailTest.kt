/*
 * Follows emailed links from the test server into the app. A registration link verifies the email
 * and leads to password creation and an automatic log-in. Invalid and used links show the failure
 * screen, whose retry sends a new link, and a changed-email link reaches an app that is already
 * running. Links come from the server's record of sent emails. They are opened as view intents,
 * either in a newly started InitialActivity or as a new intent to a running one. Issued tokens and
 * users are read and changed directly in the server's state.
 */
package com.solmenix.cxr.login.email.verifying

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.initial.InitialActivity
import com.solmenix.cxr.login.email.check.CheckYourEmailFragment
import com.solmenix.cxr.login.startAppWithLink
import com.solmenix.cxr.login.password.PasswordFragment
import com.solmenix.cxr.login.password.PasswordSetFragment
import com.solmenix.cxr.login.send
import com.solmenix.cxr.login.shownDialog
import com.solmenix.cxr.login.submitLogIn
import com.solmenix.cxr.login.titleText
import com.solmenix.cxr.login.userPreferences
import com.solmenix.cxr.main.MainFragment
import com.solmenix.cxr.utils.SolmenixButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import standin.backend.TokenKind

class VerifyEmailTest : AppTest() {
    private val email = "casey.jones@example.com"

    /**
     * Registers through the server's HTTP endpoint as another client would; lastEmail gives null
     * if nothing was sent, and the !! then fails the test.
     */
    private fun registrationLink(): String {
        assertEquals(200, server.send("POST", "/alternative-registration/v1/customers/email-addresses",
            """{"accountNumber":"10000006","postcode":"LS6 2QP","emailAddress":"$email"}"""))
        return server.state.lastEmail(email)!!.link
    }

    @Test
    fun theRegistrationLinkVerifiesTheEmailThenAPasswordIsCreatedAndTheUserLoggedIn() {
        val activity = startAppWithLink(registrationLink())
        waitFor { activity.visibleFragment() is PasswordFragment }
        assertEquals(activity.getString(R.string.choose_your_password), activity.screenView<TextView>(R.id.titleTextView).text.toString())
        // single also fails unless exactly one email token was issued; reaching the password
        // screen must have marked it used.
        assertTrue(server.state.issuedTokens.single { it.kind == TokenKind.EMAIL }.used)

        activity.type(R.id.passwordEditText, "caseypass1")
        activity.type(R.id.confirmPasswordEditText, "caseypass1")
        // Submit is enabled only after both fields are typed, so the tap waits for it.
        waitFor { activity.screenView<SolmenixButton>(R.id.submitButton).isEnabled }
        activity.tap(R.id.submitButton)
        waitFor { activity.visibleFragment() is PasswordSetFragment }
        activity.tap(R.id.autoLogin)

        // The longer timeout covers the whole chain of automatic log-in calls.
        waitFor(60_000) { activity.visibleFragment() is MainFragment }
        assertEquals("100004", userPreferences().customerId)
    }

    @Test
    fun brokenLinksShowTheFailureScreenWhoseRetrySendsANewLink() {
        val link = registrationLink()
        // Replaces the token parameter with one the server never issued, which gives the
        // invalid-link title.
        val invalid = startAppWithLink(link.replace(Regex("emailtoken=[^&]+"), "emailtoken=madeup"))
        waitFor { invalid.visibleFragment() is VerifyingEmailFailedFragment }
        assertEquals(invalid.getString(R.string.sorry_link_invalid), invalid.screenView<TextView>(R.id.titleTextView).text.toString())

        // Marking the real token used makes the same link read as expired, a different title from
        // the invalid one.
        server.state.issuedTokens.single { it.kind == TokenKind.EMAIL }.used = true
        val activity = startAppWithLink(link)
        waitFor { activity.visibleFragment() is VerifyingEmailFailedFragment }
        assertEquals(activity.getString(R.string.sorry_link_expired), activity.screenView<TextView>(R.id.titleTextView).text.toString())
        assertEquals(activity.getString(R.string.tap_below_and_try_again), activity.screenView<TextView>(R.id.instructionalTextView).text.toString())

        activity.tap(R.id.continueButton)
        waitFor { activity.visibleFragment() is CheckYourEmailFragment }
        assertEquals(activity.getString(R.string.online_account_verify_email), activity.screenView<TextView>(R.id.titleTextView).text.toString())
        // The retry sends a new email, whose link opens the forgotten-password deep link.
        assertTrue(server.state.lastEmail(email)!!.link.startsWith("exampleenergy://forgot-password?"))
    }

    @Test
    fun theChangedEmailLinkShowsTheEmailUpdatedDialog() {
        // The controller is kept so the link can later be delivered to this same activity with
        // newIntent.
        val app = Robolectric.buildActivity(InitialActivity::class.java).setup()
        val activity = submitLogIn(activity = app.get())
        waitFor(60_000) { activity.visibleFragment() is MainFragment }
        val user = server.state.userByEmail("alex.morgan@example.com")!!
        // Changes the email on the server with the session's access token; the server then mails a
        // link to the new address.
        assertEquals(200, server.send("PATCH", "/auth/v2/users/${user.id}",
            """{"email":"alex.new@example.com","currentPassword":"password1"}""", server.state.sessions.last().accessToken))

        // The app is running (single task): the link reaches it as a new intent.
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(server.state.lastEmail("alex.new@example.com")!!.link)))
        waitFor { activity.shownDialog() != null }
        assertEquals(activity.getString(R.string.email_updated), activity.shownDialog()!!.titleText)
        // The server's user record now holds the new address.
        assertEquals("alex.new@example.com", user.email)
    }
}
