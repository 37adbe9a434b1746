/*
 * Opens the billing address from the profile and checks the shown address. Its send-message link
 * opens the report screen with a preset subject, and the test checks that the typed text reaches
 * the server as a support request.
 */
package com.solmenix.cxr.yourprofile

import com.solmenix.cxr.R
import com.solmenix.cxr.reportproblem.MessageFragment
import com.solmenix.cxr.yourprofile.billingaddress.BillingAddressFragment
import org.junit.Assert.assertEquals
import org.junit.Test

class BillingAddressTest : ProfileTest() {

    @Test
    fun billingAddressSendMessageOpensAPrefilledReport() {
        val activity = openYourProfile()
        // The billing address row sits at the end of the profile list, so the list is scrolled
        // first.
        activity.scrollProfileToEnd()
        activity.tapText("Billing address")
        waitFor { activity.visibleFragment() is BillingAddressFragment }
        assertEquals(
            "12 Orchard Lane\nThornbury Green\nNorwich\nNR1 4AB",
            activity.visibleFragment()!!.textOf(R.id.currentBillingAddressTextView)
        )

        // The send-message link opens the report screen with its subject already set.
        activity.tap(R.id.billingAddressSendMessage)
        waitFor { activity.visibleFragment() is MessageFragment }
        assertEquals("My billing address is incorrect", activity.visibleFragment()!!.textOf(R.id.reporProblemSubject))
        activity.type(R.id.reportMessageEditText, "We moved to 14 Orchard Lane.")
        activity.tap(R.id.submitButton)
        // No confirmation screen is awaited; the test waits until the server has recorded the
        // request.
        waitFor { server.state.supportRequests.isNotEmpty() }
        val request = server.state.supportRequests.single()
        assertEquals("My billing address is incorrect", request["subject"])
        assertEquals("We moved to 14 Orchard Lane.", request["description"])
    }
}
