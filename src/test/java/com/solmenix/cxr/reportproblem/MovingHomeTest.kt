/*
 * Fills in the moving-home support form, reached from the Moving home help topic, step by step.
 * Each answer reveals the next section: move-out date, old address, meter readings, new address,
 * new occupant, then a free-text message. One test uses postcode lookups and the other manual
 * addresses with their validation. Both compare the single support request the server receives
 * with the expected description.
 */
package com.solmenix.cxr.reportproblem

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.help.helpTopics
import com.solmenix.cxr.help.openHelpContent
import com.solmenix.cxr.help.row
import com.solmenix.cxr.help.rows
import com.solmenix.cxr.initial.InitialActivity
import com.solmenix.cxr.meterread.MeterReadFragment
import com.solmenix.cxr.meterread.addCameraWithFlash
import com.solmenix.cxr.meterread.cards
import com.solmenix.cxr.meterread.enterReadings
import com.solmenix.cxr.meterread.fragment
import com.solmenix.cxr.meterread.submitButton
import com.solmenix.cxr.meterread.tap
import com.solmenix.cxr.meterread.text
import com.solmenix.cxr.reportproblem.problemsubject.ProblemSubjectFragment
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.SolmenixDialog
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MovingHomeTest : AppTest() {

    private fun openMovingHome(): Pair<InitialActivity, View> {
        addCameraWithFlash()
        val activity = startLoggedIn()
        openHelpContent(activity, "Moving home")
        activity.helpTopics()!!.rows().last().tap(R.id.sendMessageButton)
        // The Elvis binds before the comparison, so a missing view counts as 0 rows. The wait ends
        // once the subject list has more than one row.
        waitFor { activity.fragment<ProblemSubjectFragment>()?.view?.findViewById<RecyclerView>(R.id.problemSubjectLayout)?.childCount ?: 0 > 1 }
        activity.fragment<ProblemSubjectFragment>()!!.requireView().findViewById<RecyclerView>(R.id.problemSubjectLayout).row("I'm moving home").performClick()
        waitFor { activity.fragment<MovingHomeMessageFragment>() != null }
        return activity to activity.fragment<MovingHomeMessageFragment>()!!.requireView()
    }

    private fun View.pickMoveOutDate(year: Int, month: Int, day: Int) {
        // A single ACTION_DOWN on the date value opens the picker, so the form reacts to the touch
        // itself rather than to a click.
        findViewById<View>(R.id.movingOutDateViewValue).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months count from zero, so month 12 is passed as 11, and the request
        // later shows it as 12.
        picker.updateDate(year, month - 1, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun InitialActivity.submitReadings(card: Int, vararg readings: String) {
        val view = fragment<MeterReadFragment>()!!.cards()[card]
        view.enterReadings(*readings)
        view.submitButton().performClick()
        // Submitting asks for confirmation in a dialog. Its primary button is tapped, and waiting
        // for the dialog's removal keeps the next card's entry from starting while it is still
        // open.
        waitFor { fragment<SolmenixDialog>() != null }
        fragment<SolmenixDialog>()!!.requireView().tap(R.id.primaryButton)
        waitFor { fragment<SolmenixDialog>() == null }
    }

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Compares with VISIBLE, so a view counts as shown by its own flag even if an ancestor is
     * hidden.
     */
    private fun View.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun tellUsAboutMovingHome() {
        val (activity, form) = openMovingHome()
        assertEquals("I'm moving home", form.text(R.id.reporProblemSubject))
        form.pickMoveOutDate(2026, 12, 10)
        waitFor { form.visible(R.id.addressSection) }

        form.findViewById<View>(R.id.noDifferentAddress).performClick()
        assertTrue(form.visible(R.id.findAddressSection))
        form.type(R.id.postcodeLookUpEditText, "NR1 4AB")
        form.findViewById<View>(R.id.lookUpAddressButton).performClick()
        waitFor { form.visible(R.id.supplyAddressSpinner) }
        // Selecting index 2 of the found addresses opens the meter-read section, which is expected
        // to hold two cards.
        form.findViewById<AppCompatSpinner>(R.id.supplyAddressesDropDownList).setSelection(2)
        waitFor { form.visible(R.id.meterReadSection) && activity.fragment<MeterReadFragment>()?.cards()?.size == 2 }

        // Card 0 takes two readings and card 1 takes one. In the request they read as electricity
        // night, electricity day and gas standard, each with one decimal place.
        activity.submitReadings(0, "5900", "12000")
        activity.submitReadings(1, "3700")
        waitFor { form.visible(R.id.newAddressSection) }

        form.type(R.id.newAddressPostcodeLookUpEditText, "BS1 5TT")
        form.findViewById<View>(R.id.newAddressLookUpButton).performClick()
        waitFor { form.visible(R.id.selectAddressSpinner) }
        // Picking index 1 of the new-postcode results shows the new occupant section.
        form.findViewById<AppCompatSpinner>(R.id.addressesDropDownList).setSelection(1)
        waitFor { form.visible(R.id.newOccupantOldAddress) }
        // Ticking the box makes the request say Yes to Solmenix supplying the new home.
        form.findViewById<CheckBox>(R.id.solmenixSupplyNewHomeCheckbox).performClick()
        form.type(R.id.newOccupantNameText, "Pat Doe")
        form.type(R.id.newOccupantPhoneNumberText, "07700900999")
        form.type(R.id.newOccupantEmailText, "pat@example.com")
        assertTrue(form.visible(R.id.anythingElseSection))
        // Submit stays disabled until the free-text message has text, even with every other
        // section filled.
        assertFalse(form.findViewById<SolmenixButton>(R.id.submitButton).isEnabled)
        form.type(R.id.anythingElseMessage, "Please forward post.")
        assertTrue(form.findViewById<SolmenixButton>(R.id.submitButton).isEnabled)
        form.tap(R.id.submitButton)

        waitFor { activity.fragment<ReportProblemConfirmationFragment>() != null }
        waitFor { activity.fragment<ExtraContentFragment>() != null }
        val sent = server.state.supportRequests.single()
        assertEquals("I'm moving home", sent["subject"])
        // The description joins each section's label and value with ", " in form order. Addresses
        // chosen by lookup keep spaces after their commas.
        assertEquals(
            "Moving out date: 2026/12/10, Moving out address: 12 Orchard Lane, Thornbury Green, Norwich, Norfolk, NR1 4AB, " +
                "Meter readings: Electricity Night: 5900.0, Electricity Day: 12000.0, Gas Standard: 3700.0, , " +
                "New address: Flat 2, 48 Harbour Street, Bristol, BS1 5TT, Solmenix supplying new home: Yes, " +
                "New occupant: Pat Doe,07700900999,pat@example.com, Please forward post.",
            sent["description"]
        )
    }

    @Test
    fun manualAddressesNeedEveryField() {
        val (activity, form) = openMovingHome()
        form.pickMoveOutDate(2026, 12, 10)
        waitFor { form.visible(R.id.addressSection) }
        // Yes keeps the account address and goes straight to meter readings. No hides them again
        // and asks for another address.
        form.findViewById<View>(R.id.yesCorrectAddress).performClick()
        assertTrue(form.visible(R.id.meterReadSection) && !form.visible(R.id.findAddressSection))
        form.findViewById<View>(R.id.noDifferentAddress).performClick()
        assertTrue(!form.visible(R.id.meterReadSection) && form.visible(R.id.findAddressSection))

        // Looking up with an empty postcode sets an error on the postcode field.
        form.findViewById<View>(R.id.lookUpAddressButton).performClick()
        assertEquals("Please enter a postcode.", form.findViewById<TextInputLayout>(R.id.postcodeTextLayout).error)
        form.findViewById<View>(R.id.addAddressManuallyCheckBox).performClick()
        assertTrue(form.visible(R.id.movingOutManualAddressLayout))
        // Focusing line one and then moving focus to the town field marks the empty line one with
        // its error.
        form.findViewById<View>(R.id.movingOutAddressManualLineOneText).requestFocus()
        form.findViewById<View>(R.id.movingOutAddressManualTownText).requestFocus()
        assertEquals("Please enter address", form.findViewById<TextInputLayout>(R.id.movingOutAddressManualLineOutLayout).error)
        form.type(R.id.movingOutAddressManualLineOneText, "1 New Street")
        // With only line one filled, the manual address is not accepted, so the meter-read section
        // stays hidden.
        form.findViewById<View>(R.id.manualMoveOutAddressSubmit).performClick()
        assertFalse(form.visible(R.id.meterReadSection))
        form.type(R.id.movingOutAddressManualLineTwoText, "Flat 1")
        form.type(R.id.movingOutAddressManualTownText, "Leeds")
        form.type(R.id.movingOutAddressManualCountyText, "West Yorkshire")
        form.type(R.id.movingOutAddressManualPostcodeText, "LS1 1AA")
        form.findViewById<View>(R.id.manualMoveOutAddressSubmit).performClick()
        // A manual address is shown joined by commas with no spaces, and it is sent that way too.
        assertEquals("1 New Street,Flat 1,Leeds,West Yorkshire,LS1 1AA", form.text(R.id.accountBillingAddressValue))
        waitFor { form.visible(R.id.meterReadSection) && activity.fragment<MeterReadFragment>()?.cards()?.size == 2 }

        activity.submitReadings(0, "5900", "12000")
        activity.submitReadings(1, "3700")
        waitFor { form.visible(R.id.newAddressSection) }
        form.findViewById<View>(R.id.newAddressAddManuallyCheckBox).performClick()
        form.type(R.id.newAddressManualAddressLineOneText, "2 Old Road")
        // The new manual address likewise needs more than its first line before the occupant
        // section shows.
        form.findViewById<View>(R.id.newAddressButton).performClick()
        assertFalse(form.visible(R.id.newOccupantOldAddress))
        form.type(R.id.newAddressManualAddressLineTwoText, "Upper Flat")
        form.type(R.id.newAddressManualTownText, "York")
        form.type(R.id.newAddressManualCountyText, "North Yorkshire")
        form.type(R.id.newAddressManualPostcodeText, "YO1 7HH")
        form.findViewById<View>(R.id.newAddressButton).performClick()
        assertTrue(form.visible(R.id.newOccupantOldAddress))
        // Occupant fields are filled out of their on-screen order, and with all three set the
        // anything-else section is visible.
        form.type(R.id.newOccupantEmailText, "pat@example.com")
        form.type(R.id.newOccupantPhoneNumberText, "07700900999")
        form.type(R.id.newOccupantNameText, "Pat")
        assertTrue(form.visible(R.id.anythingElseSection))
        form.type(R.id.anythingElseMessage, "None")
        // The name is changed after the message is typed. The request carries the latest name, and
        // submit stays enabled.
        form.type(R.id.newOccupantNameText, "Pat Doe")
        assertTrue(form.findViewById<SolmenixButton>(R.id.submitButton).isEnabled)
        form.tap(R.id.submitButton)

        waitFor { server.state.supportRequests.isNotEmpty() }
        // The new-home box was never ticked, so this request reads No.
        assertEquals(
            "Moving out date: 2026/12/10, Moving out address: 1 New Street,Flat 1,Leeds,West Yorkshire,LS1 1AA, " +
                "Meter readings: Electricity Night: 5900.0, Electricity Day: 12000.0, Gas Standard: 3700.0, , " +
                "New address: 2 Old Road,Upper Flat,York,North Yorkshire,YO1 7HH, Solmenix supply new home: No, " +
                "New occupant: Pat Doe,07700900999,pat@example.com, None",
            server.state.supportRequests.single()["description"]
        )
    }
}
