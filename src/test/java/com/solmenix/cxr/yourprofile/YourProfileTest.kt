/*
 * Opens the Your profile screen and checks what it shows. The first test runs the default
 * customer's profile through its help dialog, scrolling, a pull-to-refresh after the server's data
 * changes, and a refresh after the server has stopped. The second test signs in a customer whose
 * profile shows separate electricity and gas account numbers.
 */
package com.solmenix.cxr.yourprofile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class YourProfileTest : ProfileTest() {

    @Test
    fun profileShowsTheCustomersDetailsAndRefreshes() {
        val activity = openYourProfile()
        assertTrue(activity.texts().containsAll(listOf(
            "Mr Alex Morgan", "10000001", "12 Orchard Lane, Thornbury Green, Norwich, NR1 4AB",
            "alex.morgan@example.com", "07700900123"
        )))
        activity.tapText("Help")
        waitFor { activity.dialog() != null }
        assertEquals("Changing your name", activity.dialog()!!.title())
        // The help dialog is closed before scrolling the profile beneath it.
        activity.dialog()!!.tapPrimary()
        activity.scrollProfileToEnd()
        assertTrue(activity.texts().containsAll(listOf("Password", "Your payment details", "Billing address")))

        // server.state is edited under its lock because the server shares it. The new map holds
        // only a home number, so that number replaces the mobile one.
        synchronized(server.state) { server.state.customer("100001")!!.customer["phoneNumbers"] = mutableMapOf("home" to "01632960999") }
        activity.pullToRefresh()
        // The refresh does not finish at once, so the test waits until the new number is shown.
        waitFor { activity.textShown("01632960999") }

        server.stop()
        activity.pullToRefresh()
        // With the server stopped, the refresh fails and the error dialog must appear.
        waitFor { activity.dialog()?.message() == "We couldn't load your profile. Please try again." }
    }

    @Test
    fun linkedPayAsYouGoAccountsShowANumberPerFuel() {
        val activity = openYourProfile("robin.shaw@example.com")
        assertTrue(activity.texts().containsAll(listOf(
            "Electricity account number:", "10000007", "Gas account number:", "10000008", "5 Quay Street, Exeter, EX2 4AN"
        )))
        // Each fuel gets its own labelled number, so the single account-number label is not shown.
        assertFalse(activity.textShown("Account number:"))
    }
}
