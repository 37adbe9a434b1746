/*
 * Tests the contact number list reached from the profile. It adds, edits and removes numbers and
 * checks both the shown rows and the numbers stored for the customer on the server. The list shows
 * each number as a type label followed by the number, and the add screen is also used for editing.
 * Incomplete numbers and failed saves each show their own dialog.
 */
package com.solmenix.cxr.yourprofile

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.solmenix.cxr.R
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.yourprofile.contactnumber.ChangeContactNumberFragment
import com.solmenix.cxr.yourprofile.contactnumber.ContactNumberFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.backend.obj

class ContactNumberTest : ProfileTest() {

    /**
     * Copies the customer's stored numbers while holding server.state's monitor, so the copy does
     * not interleave with other code that locks the same object.
     */
    private fun storedNumbers() = synchronized(server.state) { server.state.customer("100001")!!.customer.obj("phoneNumbers")!!.toMap() }

    private fun openContactNumbers() = openYourProfile().also { activity ->
        activity.tapText("Contact number")
        // The list loads after the screen appears, so the wait also needs the first type label.
        waitFor { activity.visibleFragment() is ContactNumberFragment && activity.textShown("HOME") }
    }

    /**
     * Keeps texts from the first type label up to, but not including, "Add a number"; with two
     * numbers this gives four entries, a type and then a number for each.
     */
    private fun FragmentActivity.rows(): List<String> = texts().dropWhile { it != "HOME" && it != "MOBILE" && it != "WORK" }
        .takeWhile { it != "Add a number" }

    private fun FragmentActivity.editNumberOfType(type: String) {
        val list = screenView<RecyclerView>(R.id.contactNumbersRecyclerView)
        // Only rows attached to the RecyclerView are searched, and a row is matched by its type
        // label.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.phoneTypeTextView).text == type }
        // performClick returns true only when a click listener ran.
        assertTrue(row.findViewById<View>(R.id.editButton).performClick())
        waitFor { visibleFragment() is ChangeContactNumberFragment }
    }

    private fun FragmentActivity.saveAndWaitForList() {
        tap(R.id.saveNumberButton)
        waitFor { visibleFragment() is ContactNumberFragment }
    }

    @Test
    fun contactNumbersCanBeAddedEditedAndRemoved() {
        val activity = openContactNumbers()
        assertEquals(listOf("HOME", "01632960123", "MOBILE", "07700900123"), activity.rows())

        activity.tap(R.id.addNewButton)
        waitFor { activity.visibleFragment() is ChangeContactNumberFragment }
        val types = activity.screenView<AutoCompleteTextView>(R.id.typeDropDownTextView)
        // With home and mobile already used, Work is the preset type and the only choice.
        assertEquals("Work", types.text.toString())
        assertEquals(1, types.adapter.count)
        activity.type(R.id.numberTextInput, "02079460999")
        activity.saveAndWaitForList()
        // Six entries means three numbers, each a type followed by a number.
        waitFor { activity.rows().size == 6 }
        assertEquals(mapOf("home" to "01632960123", "mobile" to "07700900123", "work" to "02079460999"), storedNumbers())
        // Add is hidden once every type has a number.
        assertEquals(View.GONE, activity.screenView<View>(R.id.addNewButton).visibility)

        activity.editNumberOfType("MOBILE")
        // Editing reuses the add screen with an edit title and the number prefilled.
        assertEquals("Edit contact number", activity.screenView<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout).title)
        assertEquals("07700900123", activity.screenView<EditText>(R.id.numberTextInput).text.toString())
        activity.type(R.id.numberTextInput, "07700900999")
        activity.saveAndWaitForList()
        waitFor { activity.rows().contains("07700900999") }
        assertEquals("07700900999", storedNumbers()["mobile"])

        activity.editNumberOfType("HOME")
        activity.tap(R.id.removeButton)
        waitFor { activity.dialog()?.message() == "Are you sure you want to remove 01632960123?" }
        activity.dialog()!!.tapPrimary()
        waitFor { activity.visibleFragment() is ContactNumberFragment && activity.rows() == listOf("MOBILE", "07700900999", "WORK", "02079460999") }
        // Removing keeps the home key in storage with a null value.
        assertEquals(mapOf("home" to null, "mobile" to "07700900999", "work" to "02079460999"), storedNumbers())
    }

    @Test
    fun incompleteNumbersAndFailedSavesShowTheirDialogs() {
        val activity = openContactNumbers()
        activity.tap(R.id.addNewButton)
        waitFor { activity.visibleFragment() is ChangeContactNumberFragment }

        // Saving with an empty field shows the incomplete-number dialog.
        activity.tap(R.id.saveNumberButton)
        waitFor { activity.dialog()?.message() == "Please enter a full phone number." }
        assertEquals("Uh oh!", activity.dialog()!!.title())
        activity.dialog()!!.tapPrimary()

        activity.type(R.id.numberTextInput, "0207946")
        activity.tap(R.id.saveNumberButton)
        waitFor { activity.dialog()?.message() == "Please enter a full phone number." }
        activity.dialog()!!.tapPrimary()
        // Neither rejected save stored a work number on the server.
        assertEquals(null, storedNumbers()["work"])

        // Save is enabled again after the dialog closes, before the next attempt.
        waitFor { activity.screenView<SolmenixButton>(R.id.saveNumberButton).isEnabled }
        assertTrue(activity.screenView<EditText>(R.id.numberTextInput).isEnabled)
        // With the server stopped, a valid number fails to save and shows the retry message.
        server.stop()
        activity.type(R.id.numberTextInput, "02079460999")
        activity.tap(R.id.saveNumberButton)
        waitFor { activity.dialog()?.message() == "We couldn't update your contact number. Please try again." }
    }
}
