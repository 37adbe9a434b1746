/*
 * Tests the change-password screen reached from the end of the profile list. A valid change shows
 * a success tick, returns to the profile and updates the stored password. Logging in through the
 * user repository then shows that the new password works and the old one fails. Invalid fields
 * show their own errors, and a wrong current password shows the generic dialog without changing
 * anything.
 */
package com.solmenix.cxr.yourprofile

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import com.solmenix.cxr.R
import com.solmenix.cxr.data.repositories.user.UserRepository
import com.solmenix.cxr.yourprofile.changepassword.ChangePasswordFragment
import com.solmenix.cxr.yourprofile.main.YourProfileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.core.context.GlobalContext

class ChangePasswordTest : ProfileTest() {

    private fun openChangePassword() = openYourProfile().also { activity ->
        activity.scrollProfileToEnd()
        activity.tapText("Password")
        waitFor { activity.visibleFragment() is ChangePasswordFragment }
    }

    /** Logs in through the app's own repository, as the login screen does; true when accepted. */
    private fun logsIn(password: String): Boolean {
        // Null until one of the two callbacks fires; waitFor polls until then, so it is set once
        // the wait returns.
        var result: Boolean? = null
        GlobalContext.get().koin.get<UserRepository>().login("alex.morgan@example.com", password, { result = true }, { result = false })
        waitFor { result != null }
        return result!!
    }

    @Test
    fun changePasswordShowsATickAndTheNewPasswordLogsIn() {
        val activity = openChangePassword()
        activity.type(R.id.currentPasswordEditText, "password1")
        activity.type(R.id.newPasswordEditText, "newpassword9")
        activity.type(R.id.confirmNewPasswordEditText, "newpassword9")
        activity.tap(R.id.submitButton)

        // The success tick is a DialogFragment in the visible screen's child fragment manager,
        // found by tag; as? gives null until it exists.
        fun tick() = activity.visibleFragment()!!.childFragmentManager.findFragmentByTag("FullScreenLottieDialog") as? DialogFragment
        waitFor { tick()?.view != null }
        assertEquals("Password changed", tick()!!.textOf(R.id.messageTextView))
        // Marks the dialog window visible so its Lottie animation can play; the return to the
        // profile is awaited only after that.
        tick()!!.windowShown()
        waitFor { activity.visibleFragment() is YourProfileFragment }
        // The server now stores the new password.
        assertEquals("newpassword9", server.state.users.first { it.email == "alex.morgan@example.com" }.password)

        // Logging in through the repository confirms the new password is accepted and the old one
        // refused.
        assertEquals(true, logsIn("newpassword9"))
        assertEquals(false, logsIn("password1"))
    }

    @Test
    fun changePasswordChecksTheFieldsAndTheCurrentPassword() {
        val activity = openChangePassword()
        val screen = activity.visibleFragment()!!
        fun error(id: Int) = screen.requireView().findViewById<TextInputLayout>(id).error?.toString()

        activity.type(R.id.currentPasswordEditText, "password1")
        // A five-character new password and a different confirmation each get their own error,
        // while the filled current password gets none.
        activity.type(R.id.newPasswordEditText, "short")
        activity.type(R.id.confirmNewPasswordEditText, "shorter")
        activity.tap(R.id.submitButton)
        waitFor { error(R.id.newPasswordTextInputLayout) == "Your new password needs at least 8 characters." }
        assertEquals("These passwords don't match.", error(R.id.confirmNewPasswordTextInputLayout))
        assertNull(error(R.id.currentPasswordTextInputLayout))

        activity.type(R.id.currentPasswordEditText, "")
        activity.type(R.id.newPasswordEditText, "newpassword9")
        activity.type(R.id.confirmNewPasswordEditText, "newpassword9")
        // Go on the confirm field submits; only the empty current password is flagged, and the
        // other two errors are cleared.
        activity.screenView<EditText>(R.id.confirmNewPasswordEditText).onEditorAction(EditorInfo.IME_ACTION_GO)
        waitFor { error(R.id.currentPasswordTextInputLayout) == "Please enter your password." }
        assertNull(error(R.id.newPasswordTextInputLayout))
        assertNull(error(R.id.confirmNewPasswordTextInputLayout))

        activity.type(R.id.currentPasswordEditText, "wrongpassword")
        activity.tap(R.id.submitButton)
        waitFor { activity.dialog()?.title() == "Something went wrong" }
        // A rejected current password leaves the stored password unchanged.
        assertEquals("password1", server.state.users.first { it.email == "alex.morgan@example.com" }.password)
    }
}
