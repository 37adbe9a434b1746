/*
 * Opens settings from the More menu's "Legal stuff" row and checks its visible texts, including
 * the app version. It then taps each legal row and checks the view intent that row starts.
 */
package com.solmenix.cxr.settings

import android.content.Intent
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.main.moreMenu
import com.solmenix.cxr.main.openMore
import com.solmenix.cxr.main.shownTexts
import com.solmenix.cxr.main.tapText
import com.solmenix.cxr.settings.main.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Robolectric runs this on a screen 2000dp tall, so more of the settings list is laid out at once.
 */
@Config(qualifiers = "h2000dp")
class SettingsTest : AppTest() {

    @Test
    fun settingsOpenPrivacyPolicyAndTermsAndShowTheAppVersion() {
        val activity = startLoggedIn()
        openMore(activity).tapText("Legal stuff")
        waitFor { activity.visibleFragment() is SettingsFragment }
        val settings = activity.visibleFragment()!!.requireView()
        // Blank texts are dropped so empty labels in the layout do not break the comparison.
        assertEquals(listOf("Settings", "Privacy policy", "Terms and conditions", "Version 3.10.0"), settings.shownTexts().filter { it.isNotBlank() })

        for ((row, page) in listOf(
            "Privacy policy" to "https://www.provider.example/about/privacy-policy",
            "Terms and conditions" to "https://www.provider.example/about/app-terms-and-conditions"
        )) {
            settings.tapText(row)
            // nextStartedActivity takes the oldest started intent not yet read, so each pass sees
            // the intent from its own tap.
            val browser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browser.action)
            assertEquals(page, browser.dataString)
        }
    }
}
