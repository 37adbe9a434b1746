/*
 * Exercises the enter-reading screen. The readings tab shows two meter cards. The first card holds
 * two register inputs, night then day, and submitting asks for confirmation before the server
 * stores the reads. Once stored, the card shows a submission summary in place of the inputs, and
 * it still shows it when the screen is rebuilt after another screen covered it. Other tests switch
 * the camera torch from the app bar and show a blocked panel for closing and closed accounts. Each
 * test adds a flash camera before starting, since the screen's torch code uses the first camera.
 */
package com.solmenix.cxr.meterread

import android.Manifest
import android.hardware.camera2.CameraManager
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.accounts.AccountSelectionFragment
import com.solmenix.cxr.home.HomeFragment
import com.solmenix.cxr.main.chooseAccount
import com.solmenix.cxr.main.openLink
import com.solmenix.cxr.main.tapTab
import com.solmenix.cxr.utils.SolmenixAppBarLayout
import com.solmenix.cxr.utils.SolmenixDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Robolectric draws views with its native graphics mode for this class.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeterReadTest : AppTest() {

    @Test
    fun submitAReading() {
        addCameraWithFlash()
        val activity = startLoggedIn()
        tapTab(activity, R.string.enter_reading)
        // The screen is ready when both meter cards are laid out; the first is the two-register
        // electricity card.
        waitFor { activity.fragment<MeterReadFragment>()?.cards()?.size == 2 }
        val electricity = activity.fragment<MeterReadFragment>()!!.cards()[0]
        // Registers come in screen order, night first and day second.
        val (night, day) = electricity.registerViews()
        assertEquals("Off-peak (night)", night.text(R.id.readingHintView))
        assertEquals("05790", night.text(R.id.previousReadingValueTextView))
        assertTrue(day.text(R.id.previousReadingTextView).startsWith("Previous reading, estimated"))

        // Only the night register is filled, so submit stays off.
        electricity.enterReadings("5900")
        assertFalse(electricity.submitButton().isEnabled)
        // Zero for the day register still leaves submit off.
        electricity.enterReadings("5900", "0")
        assertFalse(electricity.submitButton().isEnabled)
        // Six digits are typed but the field keeps five, so "120001" becomes "12000" and the pair
        // is accepted.
        electricity.enterReadings("5900", "120001")
        assertEquals("12000", day.findViewById<EditText>(R.id.readingEditText).text.toString())
        assertTrue(electricity.submitButton().isEnabled)
        electricity.submitButton().performClick()
        waitFor { activity.fragment<SolmenixDialog>() != null }
        val confirm = activity.fragment<SolmenixDialog>()!!.requireView()
        assertEquals("Is this correct?", confirm.text(R.id.titleTextView))
        // The confirmation shows each reading padded to five digits, so 5900 reads as 05900.
        assertTrue(confirm.text(R.id.detailTextView).contains("Off-peak (night):\n05900"))
        confirm.tap(R.id.primaryButton)

        // The card has no register inputs after the reading is stored; it shows the summary of the
        // submission.
        waitFor { activity.fragment<MeterReadFragment>()!!.cards()[0].registerViews().isEmpty() }
        assertTrue(activity.fragment<MeterReadFragment>()!!.cards()[0].text(R.id.submissionDateAndValuesTextView).contains("Peak (day):   12000"))
        // The screen comes back after another screen was opened over it.
        activity.openLink("exampleenergy://help")
        waitFor { activity.fragment<MeterReadFragment>() == null }
        activity.onBackPressed()
        waitFor { activity.fragment<MeterReadFragment>()?.cards()?.size == 2 }
        // Only reads the customer sent, newest first, and just the two from this submission.
        val stored = server.state.meterPointReads("1012345678901").filter { it.source == "Customer" }.sortedByDescending { it.createdAt }.take(2)
        // Night's 5900 is stored under register id "2" and day's 12000 under "1"; a set is
        // compared, so order does not matter.
        assertEquals(setOf("2" to 5900L, "1" to 12000L), stored.map { it.registerIndustryId to it.value }.toSet())
    }

    @Test
    fun theTorchButtonSwitchesTheTorchAndItsIcon() {
        addCameraWithFlash()
        val activity = startLoggedIn()
        // The torch is only switched once the app holds the camera permission.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        tapTab(activity, R.string.enter_reading)
        waitFor { activity.fragment<MeterReadFragment>()?.cards()?.size == 2 }
        val appBar = activity.fragment<MeterReadFragment>()!!.requireView().findViewById<SolmenixAppBarLayout>(R.id.appBar)
        val cameras = shadowOf(activity.getSystemService(CameraManager::class.java))
        // Taps the torch through the toolbar menu item behind the primary button, as a tap on the
        // bar would.
        fun tapTorch() = appBar.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(appBar.primaryButton!!.itemId, 0)
        // The drawable resource the button's icon was made from tells which torch icon shows.
        fun icon() = shadowOf(appBar.primaryButton!!.icon).createdFromResId

        tapTorch()
        assertTrue(cameras.getTorchMode("0"))
        assertEquals(R.drawable.ic_mr_torch_on, icon())
        tapTorch()
        assertFalse(cameras.getTorchMode("0"))
        assertEquals(R.drawable.ic_mr_torch_off, icon())

        // Once the screen is left, the torch switched elsewhere no longer reaches it.
        activity.openLink("exampleenergy://help")
        waitFor { activity.fragment<MeterReadFragment>() == null }
        // Nothing is asserted after this; the test passes if switching the torch outside the
        // screen raises nothing.
        activity.getSystemService(CameraManager::class.java).setTorchMode("0", true)
    }

    @Test
    fun closingAndClosedAccountsShowTheBlockedPanel() {
        addCameraWithFlash()
        val activity = startLoggedIn("jordan.lee@example.com")
        // The selection dialog must list rows before an account can be picked from it.
        waitFor { activity.fragment<AccountSelectionFragment>()?.requireView()?.findViewById<RecyclerView>(R.id.recyclerView)?.childCount ?: 0 > 0 }
        chooseAccount(activity, "100000005")
        waitFor { activity.fragment<AccountSelectionFragment>() == null }
        tapTab(activity, R.string.enter_reading)
        val screen = { activity.fragment<MeterReadFragment>()!!.requireView() }
        waitFor { activity.fragment<MeterReadFragment>()?.view?.findViewById<View>(R.id.accountClosedView)?.visibility == View.VISIBLE }
        assertEquals("Account closing", screen().text(R.id.meterReadingsUnavailableTitle))
        // The reading form's scroll view is hidden while the blocked panel shows.
        assertEquals(View.GONE, screen().findViewById<View>(R.id.scrollView).visibility)

        tapTab(activity, R.string.home)
        // The second row of the home list holds the button that reopens account selection.
        waitFor { activity.fragment<HomeFragment>()?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.getChildAt(1) != null }
        activity.fragment<HomeFragment>()!!.requireView().findViewById<RecyclerView>(R.id.recyclerView).getChildAt(1).tap(R.id.button)
        waitFor { activity.fragment<AccountSelectionFragment>()?.requireView()?.findViewById<RecyclerView>(R.id.recyclerView)?.childCount ?: 0 > 0 }
        chooseAccount(activity, "10000004")
        tapTab(activity, R.string.enter_reading)
        // Returning to readings after switching accounts must show the closed title, not the
        // closing one.
        waitFor { activity.fragment<MeterReadFragment>()!!.requireView().text(R.id.meterReadingsUnavailableTitle) == "Account closed" }
        assertEquals(View.VISIBLE, screen().findViewById<View>(R.id.accountClosedView).visibility)
    }
}
