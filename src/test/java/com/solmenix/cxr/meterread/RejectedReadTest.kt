/*
 * Covers readings the server refuses and the dialogues that follow. The helpers open the readings
 * screen from its deep link, and submit a reading through the confirmation dialog until the
 * rejection dialogue shows. A reading equal to the last one leads to a zero-consumption sheet, and
 * a lower one to a lower-than-previous sheet. Each sheet needs a reason, and some reasons also
 * need a text before submit is enabled. The stored reads and their override reasons are then
 * checked on the server. One helper rebuilds the app while a dialogue shows, and expects that
 * dialogue to close rather than come back, before the reading is submitted again.
 */
package com.solmenix.cxr.meterread

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.help.subject.HelpSubjectFragment
import com.solmenix.cxr.initial.InitialActivity
import com.solmenix.cxr.main.MainFragment
import com.solmenix.cxr.main.openLink
import com.solmenix.cxr.meterread.lowerthanprevious.LowerThanPreviousFragment
import com.solmenix.cxr.meterread.lowerthanprevious.LowerThanPreviousSuccessFragment
import com.solmenix.cxr.meterread.rejectedread.RejectedReadDialogue
import com.solmenix.cxr.meterread.zeroconsumption.ZeroConsumptionFragment
import com.solmenix.cxr.meterread.zeroconsumption.ZeroConsumptionSuccessFragment
import com.solmenix.cxr.reportproblem.MessageFragment
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.SolmenixDialog
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Robolectric draws views with its native graphics mode for this class.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RejectedReadTest : AppTest() {

    /** Opens Enter reading from the readings deep link. */
    private fun openReadings(): InitialActivity {
        // The flash camera must exist before the app starts, as on the plain reading tests.
        addCameraWithFlash()
        val activity = startLoggedIn()
        activity.openLink("exampleenergy://readings")
        waitFor { activity.fragment<MeterReadFragment>()?.cards()?.size == 2 }
        return activity
    }

    /**
     * Fills a card, submits, confirms, and waits for the rejection dialogue, so it only suits
     * readings the server refuses.
     */
    private fun InitialActivity.submit(card: Int, vararg readings: String) {
        val view = fragment<MeterReadFragment>()!!.cards()[card]
        view.enterReadings(*readings)
        view.submitButton().performClick()
        waitFor { fragment<SolmenixDialog>() != null }
        fragment<SolmenixDialog>()!!.requireView().tap(R.id.primaryButton)
        waitFor { fragment<RejectedReadDialogue>() != null }
    }

    /** Turns the device while a dialogue of type T shows, which then closes, and submits the reading again. */
    private inline fun <reified T : Fragment> turnAndSubmitAgain(card: Int, vararg readings: String): InitialActivity {
        // The returned activity replaces the old one; callers reassign their variable to it.
        val activity = recreateApp()
        // Waits until the rebuilt main screen shows and no dialogue of type T was brought back.
        waitFor { activity.visibleFragment() is MainFragment && activity.fragment<T>() == null }
        activity.openLink("exampleenergy://readings")
        waitFor { activity.fragment<MeterReadFragment>()?.cards()?.size == 2 }
        activity.submit(card, *readings)
        return activity
    }

    @Test
    fun aReadingSameAsTheLastIsExplainedAsZeroConsumption() {
        val activity = openReadings()
        // The second card is the single-register gas meter; 3600 equals its last reading.
        activity.submit(1, "3600")
        val rejected = activity.fragment<RejectedReadDialogue>()!!.requireView()
        assertEquals("Your reading hasn't changed", rejected.text(R.id.titleTextView))
        assertEquals("My reading is correct", rejected.text(R.id.primaryButton))
        rejected.tap(R.id.primaryButton)

        waitFor { activity.fragment<ZeroConsumptionFragment>() != null }
        val sheet = activity.fragment<ZeroConsumptionFragment>()!!.requireView()
        // The sheet states the repeated reading and how many days ago the last one was taken.
        assertTrue(sheet.text(R.id.zeroConsumptionMessage).startsWith("Your reading of 3600 is the same as the one taken 20 days ago"))
        val reasons = sheet.findViewById<AppCompatSpinner>(R.id.reasonSpinner)
        // Position 4 is a reason that needs a typed explanation, so its field appears and submit
        // stays off while it is empty.
        reasons.setSelection(4)
        waitFor { sheet.findViewById<View>(R.id.explanationLayout).visibility == View.VISIBLE }
        assertFalse(sheet.findViewById<SolmenixButton>(R.id.submitButton).isEnabled)
        // Going back to no reason takes the explanation away, so typing can't enable submit.
        reasons.setSelection(0)
        waitFor { sheet.findViewById<View>(R.id.explanationLayout).visibility == View.GONE }
        reasons.setSelection(4)
        waitFor { sheet.findViewById<View>(R.id.explanationLayout).visibility == View.VISIBLE }
        sheet.findViewById<EditText>(R.id.explanationEditText).setText("Meter was replaced")
        assertTrue(sheet.findViewById<SolmenixButton>(R.id.submitButton).isEnabled)
        sheet.tap(R.id.submitButton)

        waitFor { activity.fragment<ZeroConsumptionSuccessFragment>() != null }
        waitFor { activity.fragment<MeterReadFragment>()!!.cards()[1].registerViews().isEmpty() }
        val stored = server.state.registerReads("7654321001", "G4K987654", "1").first()
        assertEquals(3600L, stored.value)
        // The stored override reason carries its type, the reason code, and the typed text as
        // value.
        assertEquals(listOf(mapOf("type" to "ZERO_CONSUMPTION", "code" to "other", "value" to "Meter was replaced")), stored.overrideReasons)

        activity.fragment<ZeroConsumptionSuccessFragment>()!!.requireView().findViewById<View>(R.id.standingChargeLink).performClick()
        waitFor { activity.fragment<HelpSubjectFragment>() != null }
        val page = activity.fragment<HelpSubjectFragment>()!!.requireView().findViewById<WebView>(R.id.helpSubjectWebView)
        // The standing charge link loads a help page from the server's base URL.
        assertEquals(server.baseUrl + "pages/standing-charge.html", shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun aDayNightReadingSameAsTheLastIsExplainedForBothRegisters() {
        var activity = openReadings()
        // The first rejection is left open so that the app is rebuilt while it shows.
        activity.submit(0, "5790", "11800")
        // Dialogues that the system restores without their listener close instead of crashing.
        activity = turnAndSubmitAgain<RejectedReadDialogue>(0, "5790", "11800")
        activity.fragment<RejectedReadDialogue>()!!.requireView().tap(R.id.primaryButton)
        waitFor { activity.fragment<ZeroConsumptionFragment>() != null }
        // This time the rebuild happens with the zero-consumption sheet open, and submitting again
        // brings back the rejection dialogue.
        activity = turnAndSubmitAgain<ZeroConsumptionFragment>(0, "5790", "11800")
        activity.fragment<RejectedReadDialogue>()!!.requireView().tap(R.id.primaryButton)

        waitFor { activity.fragment<ZeroConsumptionFragment>() != null }
        val sheet = activity.fragment<ZeroConsumptionFragment>()!!.requireView()
        assertTrue(sheet.text(R.id.zeroConsumptionMessage).startsWith("Your reading of 5790 is the same"))
        // Position 1 needs no explanation, so submit enables as soon as it is chosen.
        sheet.findViewById<AppCompatSpinner>(R.id.reasonSpinner).setSelection(1)
        waitFor { sheet.findViewById<SolmenixButton>(R.id.submitButton).isEnabled }
        sheet.tap(R.id.submitButton)

        waitFor { activity.fragment<ZeroConsumptionSuccessFragment>() != null }
        // Register "2" holds the night reading 5790 and "1" the day reading 11800, the same
        // mapping as in the plain submit test.
        val stored = listOf("2", "1").map { server.state.registerReads("1012345678901", "E10A123456", it).first() }
        assertEquals(listOf(5790L, 11800L), stored.map { it.value })
        // Each register gets one override reason, and both carry the same code.
        assertEquals(listOf("holiday", "holiday"), stored.map { it.overrideReasons.single()["code"] })
    }

    @Test
    fun aLowerReadingIsConfirmedWithAReason() {
        var activity = openReadings()
        // 3500 is below the gas meter's last reading, so the server refuses it as lower.
        activity.submit(1, "3500")
        val rejected = activity.fragment<RejectedReadDialogue>()!!.requireView()
        assertEquals("Your reading is lower than before", rejected.text(R.id.titleTextView))
        rejected.tap(R.id.primaryButton)
        waitFor { activity.fragment<LowerThanPreviousFragment>() != null }
        // The rebuild happens with the lower-than-previous sheet open, which must close rather
        // than return.
        activity = turnAndSubmitAgain<LowerThanPreviousFragment>(1, "3500")
        activity.fragment<RejectedReadDialogue>()!!.requireView().tap(R.id.primaryButton)

        waitFor { activity.fragment<LowerThanPreviousFragment>() != null }
        val sheet = activity.fragment<LowerThanPreviousFragment>()!!.requireView()
        sheet.findViewById<AppCompatSpinner>(R.id.reasonSpinner).setSelection(1)
        waitFor { sheet.findViewById<SolmenixButton>(R.id.submitButton).isEnabled }
        sheet.tap(R.id.submitButton)

        waitFor { activity.fragment<LowerThanPreviousSuccessFragment>() != null }
        waitFor { activity.fragment<MeterReadFragment>()!!.cards()[1].registerViews().isEmpty() }
        val stored = server.state.registerReads("7654321001", "G4K987654", "1").first()
        assertEquals(3500L, stored.value)
        // This reason needs no text, so the stored map has no value key.
        assertEquals(listOf(mapOf("type" to "LOWER_THAN_PREVIOUS", "code" to "broken meter")), stored.overrideReasons)
        activity.fragment<LowerThanPreviousSuccessFragment>()!!.requireView().findViewById<View>(R.id.doneButton).performClick()
        waitFor { activity.fragment<LowerThanPreviousSuccessFragment>() == null }
    }

    @Test
    fun theRejectedReadDialogueOffersWhatFitsTheError() {
        val activity = openReadings()
        activity.submit(1, "3600")
        val same = activity.fragment<RejectedReadDialogue>()!!.requireView()
        assertEquals("Submit a different reading", same.text(R.id.secondaryButton))
        // The secondary button for an unchanged reading clears the entry and closes the dialogue.
        same.tap(R.id.secondaryButton)
        waitFor { activity.fragment<RejectedReadDialogue>() == null }
        val gas = activity.fragment<MeterReadFragment>()!!.cards()[1]
        // The gas field is empty again, and submit is off until a new reading is typed.
        assertEquals("", gas.registerViews()[0].findViewById<EditText>(R.id.readingEditText).text.toString())
        assertFalse(gas.submitButton().isEnabled)

        val electricity = activity.fragment<MeterReadFragment>()!!.cards()[0]
        electricity.findViewById<View>(R.id.billDateTextView).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val twentyDaysAgo = LocalDate.now(ZoneOffset.UTC).minusDays(20)
        // DatePickerDialog months count from zero, so one is taken off monthValue.
        picker.updateDate(twentyDaysAgo.year, twentyDaysAgo.monthValue - 1, twentyDaysAgo.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The date shows a comma once it has been formatted from the picked day.
        waitFor { activity.fragment<MeterReadFragment>()!!.cards()[0].text(R.id.billDateTextView).contains(",") }
        // The server refuses this pair with a different error, so the dialogue offers to try
        // again.
        activity.submit(0, "5900", "12000")
        val duplicate = activity.fragment<RejectedReadDialogue>()!!.requireView()
        assertEquals("We couldn't accept your reading", duplicate.text(R.id.titleTextView))
        assertEquals("Try again", duplicate.text(R.id.primaryButton))
        // Its secondary button opens the report-a-problem screen with the subject already filled
        // in.
        duplicate.tap(R.id.secondaryButton)
        waitFor { activity.fragment<MessageFragment>() != null }
        assertEquals("My meter reading was not accepted", activity.fragment<MessageFragment>()!!.requireView().text(R.id.reporProblemSubject))
    }

    @Test
    fun lowerThanPreviousReasonsThatNeedTextKeepSubmitOffUntilGiven() {
        val activity = openReadings()
        activity.submit(1, "3500")
        activity.fragment<RejectedReadDialogue>()!!.requireView().tap(R.id.primaryButton)
        waitFor { activity.fragment<LowerThanPreviousFragment>() != null }
        val sheet = activity.fragment<LowerThanPreviousFragment>()!!.requireView()
        val reasons = sheet.findViewById<AppCompatSpinner>(R.id.reasonSpinner)
        val submit = sheet.findViewById<SolmenixButton>(R.id.submitButton)
        val explanation = sheet.findViewById<View>(R.id.explanationLayout)

        // Position 1 needs no text: submit on, explanation hidden.
        reasons.setSelection(1)
        waitFor { submit.isEnabled && explanation.visibility == View.GONE }
        // Position 2 shows the explanation field and keeps submit off until it is filled.
        reasons.setSelection(2)
        waitFor { !submit.isEnabled && explanation.visibility == View.VISIBLE }
        sheet.findViewById<EditText>(R.id.explanationEditText).setText("Last one was misread")
        assertTrue(submit.isEnabled)
        // Back at position 0, no reason is chosen, so submit turns off and the explanation hides,
        // even though text was typed.
        reasons.setSelection(0)
        waitFor { !submit.isEnabled }
        assertEquals(View.GONE, explanation.visibility)
        // Position 3 also leaves submit off when first chosen.
        reasons.setSelection(3)
        waitFor { reasons.selectedItemPosition == 3 }
        assertFalse(submit.isEnabled)
        // Going back to position 2 with new text is what gets stored: the code for that reason
        // with the latest explanation.
        reasons.setSelection(2)
        waitFor { reasons.selectedItemPosition == 2 }
        sheet.findViewById<EditText>(R.id.explanationEditText).setText("Last one was misread by me")
        sheet.tap(R.id.submitButton)

        waitFor { activity.fragment<LowerThanPreviousSuccessFragment>() != null }
        val reason = server.state.registerReads("7654321001", "G4K987654", "1").first().overrideReasons.single()
        assertEquals("incorrect reading", reason["code"])
        assertEquals("Last one was misread by me", reason["value"])
    }
}
