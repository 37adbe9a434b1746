/*
 * Launches InitialActivity logged out, waits for the landing screen, and checks that back there
 * moves the task to the back, as recorded by the activity's shadow.
 */
package com.solmenix.cxr.initial

import com.solmenix.cxr.AppTest
import com.solmenix.cxr.login.landing.LandingFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AppStartTest : AppTest() {

    @Test
    fun loggedOutStartShowsLandingAndBackSendsTheTaskBack() {
        val activity = Robolectric.buildActivity(InitialActivity::class.java).setup().get()
        waitFor { activity.visibleFragment() is LandingFragment }

        activity.onBackPressed()

        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }
}
