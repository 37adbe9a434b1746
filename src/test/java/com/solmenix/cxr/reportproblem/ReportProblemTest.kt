/*
 * Drives the report-a-problem flow through the app's screens: the subject list, then the message
 * screen, then the confirmation, and checks what the server's state recorded. One test enters from
 * a help topic and submits. The other opens the subjects through the coordinator and makes sending
 * fail twice. The first failure is a message the app sends but gets an error for, and the second
 * comes with the server stopped.
 */
package com.solmenix.cxr.reportproblem

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.help.content.HelpContentFragment
import com.solmenix.cxr.help.helpTopics
import com.solmenix.cxr.help.openHelpContent
import com.solmenix.cxr.help.row
import com.solmenix.cxr.help.rows
import com.solmenix.cxr.meterread.fragment
import com.solmenix.cxr.meterread.tap
import com.solmenix.cxr.meterread.text
import com.solmenix.cxr.reportproblem.problemsubject.ProblemSubjectFragment
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.SolmenixDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext

class ReportProblemTest : AppTest() {

    /**
     * Finds the subject list by id in the fragment's view; requireView throws if the fragment has
     * no view yet.
     */
    private fun ProblemSubjectFragment.subjects(): RecyclerView = requireView().findViewById(R.id.problemSubjectLayout)

    @Test
    fun reportAProblemFromHelp() {
        val activity = startLoggedIn()
        openHelpContent(activity, "Meter readings")
        // The send-message button sits in the last row of the help topics list.
        activity.helpTopics()!!.rows().last().tap(R.id.sendMessageButton)

        // Five rows are the heading plus four subjects, as the next assertion lists them; waiting
        // on the count covers a list that is still being filled.
        waitFor { activity.fragment<ProblemSubjectFragment>()?.subjects()?.childCount == 5 }
        val subjects = activity.fragment<ProblemSubjectFragment>()!!.subjects()
        assertEquals(
            listOf("What is your problem about?", "My reading wasn't accepted", "My bill uses an estimated reading", "I can't find my meter", "Something else"),
            subjects.rows().map { (it as TextView).text.toString() }
        )
        // The subject is picked by its shown text, and the message screen must then show that same
        // subject.
        subjects.row("I can't find my meter").performClick()

        waitFor { activity.fragment<MessageFragment>() != null }
        val message = activity.fragment<MessageFragment>()!!.requireView()
        assertEquals("I can't find my meter", message.text(R.id.reporProblemSubject))
        // Submit stays disabled while the message is empty and enables as soon as text is set,
        // with no other action needed.
        assertFalse(message.findViewById<SolmenixButton>(R.id.submitButton).isEnabled)
        message.findViewById<EditText>(R.id.reportMessageEditText).setText("It is not in the cupboard under the stairs.")
        assertTrue(message.findViewById<SolmenixButton>(R.id.submitButton).isEnabled)
        message.tap(R.id.submitButton)

        waitFor { activity.fragment<ReportProblemConfirmationFragment>() != null }
        val confirmation = activity.fragment<ReportProblemConfirmationFragment>()!!.requireView()
        // The confirmation text must end with the email address of the logged-in account.
        assertTrue(confirmation.text(R.id.reportProblemConfirmationTextView).endsWith("alex.morgan@example.com"))
        // single fails unless exactly one support request reached the server, so a duplicate send
        // also fails; the request carries the chosen subject, the typed text and the customer and
        // account numbers.
        val sent = server.state.supportRequests.single()
        assertEquals("I can't find my meter", sent["subject"])
        assertEquals("It is not in the cupboard under the stairs.", sent["description"])
        assertEquals("100001", sent["customerNumber"])
        assertEquals("10000001", sent["accountNumber"])
        confirmation.tap(R.id.doneButton)
        // Done must both remove the confirmation and bring the help content back into view.
        waitFor { activity.fragment<HelpContentFragment>()?.isVisible == true && activity.fragment<ReportProblemConfirmationFragment>() == null }
    }

    @Test
    fun sendingFailuresShowTheGenericAndOfflineDialogs() {
        val activity = startLoggedIn()
        // Opens the subjects straight from the coordinator held in Koin, with null as the second
        // argument, instead of going through the help screens.
        GlobalContext.get().koin.get<MainCoordinator>().showReportProblemSubjects(activity, null)
        waitFor { activity.fragment<ProblemSubjectFragment>()?.subjects()?.childCount == 5 }
        // row is given only the start of a subject here.
        activity.fragment<ProblemSubjectFragment>()!!.subjects().row("My bill").performClick()
        waitFor { activity.fragment<MessageFragment>() != null }
        val message = activity.fragment<MessageFragment>()!!.requireView()
        val text = message.findViewById<EditText>(R.id.reportMessageEditText)

        // A 2001-character message is not blocked by the button but must come back as the generic
        // error dialog; after it closes, submit is enabled again so the user can retry.
        text.setText("x".repeat(2001))
        message.tap(R.id.submitButton)
        waitFor { activity.fragment<SolmenixDialog>() != null }
        assertEquals("Something went wrong", activity.fragment<SolmenixDialog>()!!.requireView().text(R.id.titleTextView))
        activity.fragment<SolmenixDialog>()!!.requireView().tap(R.id.primaryButton)
        waitFor { activity.fragment<SolmenixDialog>() == null }
        assertTrue(message.findViewById<SolmenixButton>(R.id.submitButton).isEnabled)

        // Clearing the text disables submit again, so the button follows the current text in both
        // directions.
        text.setText("")
        assertFalse(message.findViewById<SolmenixButton>(R.id.submitButton).isEnabled)
        text.setText("My bill is too high.")
        // With the server stopped the send cannot connect, which must show the offline dialog
        // rather than the generic one.
        server.stop()
        message.tap(R.id.submitButton)
        waitFor { activity.fragment<SolmenixDialog>() != null }
        assertEquals("Unable to connect", activity.fragment<SolmenixDialog>()!!.requireView().text(R.id.titleTextView))
        // Neither failure left a request on the server, the 2001-character one included.
        assertTrue(server.state.supportRequests.isEmpty())
    }
}
