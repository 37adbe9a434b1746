/*
 * From the log-in form, the forgotten-email button leads to the call-us screen, whose call button
 * must start a dial intent for the phone number from resources; the shadow records the intent
 * instead of dialing.
 */
package com.solmenix.cxr.login

import android.content.Intent
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CallUsTest : AppTest() {

    @Test
    fun forgottenEmailOffersACallToCustomerServices() {
        val activity = openLogIn()

        activity.tap(R.id.forgottenEmailButton)
        waitFor { activity.visibleFragment() is CallUsFragment }
        activity.tap(R.id.callButton)

        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // ACTION_DIAL only opens the dialer with the number filled in; it places no call.
        assertEquals("tel:" + activity.getString(R.string.solmenix_contact_phone_number), dial.data.toString())
    }
}
