package com.solmenix.cxr.meterread

import android.widget.EditText
import androidx.appcompat.widget.AppCompatSpinner
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.initial.InitialActivity
import com.solmenix.cxr.meterread.lowerthanprevious.LowerThanPreviousFragment
import com.solmenix.cxr.meterread.lowerthanprevious.LowerThanPreviousSuccessFragment
import com.solmenix.cxr.meterread.rejectedread.RejectedReadDialogue
import com.solmenix.cxr.meterread.zeroconsumption.ZeroConsumptionFragment
import com.solmenix.cxr.meterread.zeroconsumption.ZeroConsumptionSuccessFragment
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.SolmenixDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RejectedReadTest : AppTest() {

    private fun openReadings(): InitialActivity {
        addCameraWithFlash()
        val activity = startLoggedIn()
        activity.tapTab(2)
        waitFor { activity.fragment<MeterReadFragment>()?.cards()?.size == 2 }
        return activity
    }

    private fun InitialActivity.submit(card: Int, vararg readings: String) {
        val view = fragment<MeterReadFragment>()!!.cards()[card]
        view.enterReadings(*readings)
        view.submitButton().performClick()
        waitFor { fragment<SolmenixDialog>() != null }
        fragment<SolmenixDialog>()!!.requireView().tap(R.id.primaryButton)
        waitFor { fragment<RejectedReadDialogue>() != null }
    }

    @Test
    fun aReadingSameAsTheLastIsExplainedAsZeroConsumption() {
        val activity = openReadings()
        activity.submit(1, "3600")
        val rejected = activity.fragment<RejectedReadDialogue>()!!.requireView()
        println(rejected.text(R.id.titleTextView) + " | " + rejected.text(R.id.detailTextView) + " | " + rejected.text(R.id.primaryButton))
        rejected.tap(R.id.primaryButton)

        waitFor { activity.fragment<ZeroConsumptionFragment>() != null }
        val sheet = activity.fragment<ZeroConsumptionFragment>()!!.requireView()
        println(sheet.text(R.id.zeroConsumptionTitle) + " | " + sheet.text(R.id.zeroConsumptionMessage))
        sheet.findViewById<AppCompatSpinner>(R.id.reasonSpinner).setSelection(4)
        waitFor { sheet.findViewById<android.view.View>(R.id.explanationLayout).visibility == android.view.View.VISIBLE }
        assertFalse(sheet.findViewById<SolmenixButton>(R.id.submitButton).isEnabled)
        sheet.findViewById<EditText>(R.id.explanationEditText).setText("Meter was replaced")
        assertTrue(sheet.findViewById<SolmenixButton>(R.id.submitButton).isEnabled)
        sheet.tap(R.id.submitButton)

        waitFor { activity.fragment<ZeroConsumptionSuccessFragment>() != null }
        waitFor { activity.fragment<MeterReadFragment>()!!.cards()[1].registerViews().isEmpty() }
        val stored = server.state.registerReads("7654321001", "G4K987654", "1").first()
        assertEquals(3600L, stored.value)
        println(stored.overrideReasons)
    }

    @Test
    fun aLowerReadingIsConfirmedWithAReason() {
        val activity = openReadings()
        activity.submit(1, "3500")
        val rejected = activity.fragment<RejectedReadDialogue>()!!.requireView()
        println(rejected.text(R.id.titleTextView) + " | " + rejected.text(R.id.detailTextView))
        rejected.tap(R.id.primaryButton)

        waitFor { activity.fragment<LowerThanPreviousFragment>() != null }
        val sheet = activity.fragment<LowerThanPreviousFragment>()!!.requireView()
        println(sheet.text(R.id.lowerThanPreviousTitle) + " | " + sheet.text(R.id.lowerThanPreviousMessage))
        val sp = sheet.findViewById<AppCompatSpinner>(R.id.reasonSpinner)
        sp.setSelection(1)
        waitFor { sheet.findViewById<SolmenixButton>(R.id.submitButton).isEnabled }
        sheet.tap(R.id.submitButton)

        waitFor { activity.fragment<LowerThanPreviousSuccessFragment>() != null }
        waitFor { activity.fragment<MeterReadFragment>()!!.cards()[1].registerViews().isEmpty() }
        val stored = server.state.registerReads("7654321001", "G4K987654", "1").first()
        assertEquals(3500L, stored.value)
        println(stored.overrideReasons)
    }
}
