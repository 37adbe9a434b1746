package com.solmenix.cxr.meterread

import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.utils.SolmenixDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeterReadTest : AppTest() {

    @Test
    fun submitAReading() {
        addCameraWithFlash()
        val activity = startLoggedIn()
        activity.tapTab(2)
        waitFor { activity.fragment<MeterReadFragment>()?.cards()?.size == 2 }
        val electricity = activity.fragment<MeterReadFragment>()!!.cards()[0]
        val (night, day) = electricity.registerViews()
        assertEquals("Off-peak (night)", night.text(R.id.readingHintView))
        assertEquals("05790", night.text(R.id.previousReadingValueTextView))
        assertTrue(day.text(R.id.previousReadingTextView).startsWith("Previous reading, estimated"))

        electricity.enterReadings("5900")
        assertFalse(electricity.submitButton().isEnabled)
        electricity.enterReadings("5900", "12000")
        assertTrue(electricity.submitButton().isEnabled)
        electricity.submitButton().performClick()
        waitFor { activity.fragment<SolmenixDialog>() != null }
        val confirm = activity.fragment<SolmenixDialog>()!!.requireView()
        assertEquals("Is this correct?", confirm.text(R.id.titleTextView))
        println(confirm.text(R.id.detailTextView))
        confirm.tap(R.id.primaryButton)

        waitFor { activity.fragment<MeterReadFragment>()!!.cards()[0].registerViews().isEmpty() }
        println(activity.fragment<MeterReadFragment>()!!.cards()[0].text(R.id.submissionDateAndValuesTextView))
        val stored = server.state.meterPointReads("1012345678901").filter { it.source == "Customer" }.sortedByDescending { it.createdAt }.take(2)
        assertEquals(setOf("2" to 5900L, "1" to 12000L), stored.map { it.registerIndustryId to it.value }.toSet())
    }
}
