/*
 * Stateless helper for a moving-out form: each is*Complete method returns true only when the views
 * it is given hold non-empty text, and each get* method reads those same views back as strings.
 * Multi-field addresses and occupant details are joined with commas. The caller owns and passes in
 * every view, and nothing is stored between calls, so checks and reads can run in any order. A
 * get* result only has every part filled if its matching check returned true just before.
 * replaceMeterReadFragments swaps a MeterReadFragment into a container through the given child
 * FragmentManager.
 */
package com.solmenix.cxr.reportproblem

import android.widget.AutoCompleteTextView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.FragmentManager

import com.solmenix.cxr.R
import com.solmenix.cxr.meterread.MeterReadFragment
import com.solmenix.cxr.payments.PaymentSummaryViewModel
import com.google.android.material.textfield.TextInputEditText

object MovingOutMessageHelper {

    /**
     * Only emptiness is tested, so text made only of spaces counts as complete, and the date text
     * is never parsed.
     */
    fun isMovingOutDateComplete(movingOutDateViewValue: AutoCompleteTextView) : Boolean {
        return if (movingOutDateViewValue.text.isEmpty()) {
            false
        } else {
            true
        }
    }

    /**
     * All three occupant fields must be non-empty, and || stops at the first empty one. Each text
     * is asserted non-null with !!, so a view whose text is null throws NullPointerException
     * instead of returning false.
     */
    fun isNewOccupantComplete(newOccupantNameText: TextInputEditText, newOccupantPhoneNumberText: TextInputEditText, newOccupantEmailText: TextInputEditText) : Boolean {
        return if (newOccupantNameText.text!!.isEmpty() || newOccupantPhoneNumberText.text!!.isEmpty() || newOccupantEmailText.text!!.isEmpty()) {
            false
        } else {
            true
        }
    }

    fun isAnythingElseComplete(anythingElseMessage: TextInputEditText) : Boolean {
        return if (anythingElseMessage.text!!.isEmpty()) {
            false
        } else {
            true
        }
    }

    /**
     * The ids are resolved inside movingOutManualAddressLayout, so that layout must contain all
     * five fields for findViewById to return a view.
     */
    fun isManualMovingOutAddressComplete(movingOutManualAddressLayout: LinearLayout) : Boolean {
        // Fields are looked up one by one so that an empty field stops the check early
        return if (movingOutManualAddressLayout.findViewById<TextInputEditText>(R.id.movingOutAddressManualLineOneText).text!!.isEmpty() ||
                movingOutManualAddressLayout.findViewById<TextInputEditText>(R.id.movingOutAddressManualLineTwoText).text!!.isEmpty() ||
                movingOutManualAddressLayout.findViewById<TextInputEditText>(R.id.movingOutAddressManualTownText).text!!.isEmpty() ||
                movingOutManualAddressLayout.findViewById<TextInputEditText>(R.id.movingOutAddressManualCountyText).text!!.isEmpty() ||
                movingOutManualAddressLayout.findViewById<TextInputEditText>(R.id.movingOutAddressManualPostcodeText).text!!.isEmpty()) {
            false
        } else {
            true
        }
    }

    /**
     * Needs both a typed postcode and a selected dropdown entry whose toString() is non-empty. An
     * adapter item that renders as an empty string counts as nothing chosen.
     */
    fun isMovingOutAddressLookupComplete(postcodeLookUpEditText: TextInputEditText, supplyAddressesDropDownList: AppCompatSpinner) : Boolean {
        return if (postcodeLookUpEditText.text!!.isEmpty() || supplyAddressesDropDownList.selectedItem.toString().isEmpty()) {
            false
        } else {
            true
        }
    }

    fun isManualNewAddressComplete(newAddressManuallyAddFields: LinearLayout) : Boolean {
        // Fields are looked up one by one so that an empty field stops the check early
        return if (newAddressManuallyAddFields.findViewById<TextInputEditText>(R.id.newAddressManualAddressLineOneText).text!!.isEmpty() ||
                newAddressManuallyAddFields.findViewById<TextInputEditText>(R.id.newAddressManualAddressLineTwoText).text!!.isEmpty() ||
                newAddressManuallyAddFields.findViewById<TextInputEditText>(R.id.newAddressManualTownText).text!!.isEmpty() ||
                newAddressManuallyAddFields.findViewById<TextInputEditText>(R.id.newAddressManualCountyText).text!!.isEmpty() ||
                newAddressManuallyAddFields.findViewById<TextInputEditText>(R.id.newAddressManualPostcodeText).text!!.isEmpty()) {
            false
        } else {
            true
        }
    }

    /**
     * Only the postcode text is checked here. The dropdown read by getSearchedNewAddress plays no
     * part in this result.
     */
    fun isNewAddressLookupComplete(newAddressPostcodeLookUpEditText: TextInputEditText) : Boolean {
        return if (newAddressPostcodeLookUpEditText.text!!.isEmpty()) {
            false
        } else {
            true
        }
    }

    fun getSupplyAddress(paymentSummaryViewModel: PaymentSummaryViewModel) : String {
        return paymentSummaryViewModel.supplyAddress
    }

    fun getMovingOutDate(movingOutDateViewValue: AutoCompleteTextView) : String {
        return movingOutDateViewValue.text!!.toString()
    }

    /**
     * Returns the current selection as text, the same value that isMovingOutAddressLookupComplete
     * tested for emptiness.
     */
    fun getSearchedSupplyAddress(supplyAddressesDropDownList: AppCompatSpinner) : String {
        return supplyAddressesDropDownList.selectedItem.toString()
    }

    /**
     * Joins the five fields in order with bare commas and no spaces, and empty fields still leave
     * their comma. For example, line one 1 High St, an empty line two, town Leeds, county West
     * Yorkshire and postcode LS1 1AA give 1 High St,,Leeds,West Yorkshire,LS1 1AA.
     */
    fun getManualMovingOutAddress(movingOutManualAddressLayout: LinearLayout) : String {
        val addressLine1: TextInputEditText = movingOutManualAddressLayout.findViewById(R.id.movingOutAddressManualLineOneText)
        val addressLine2: TextInputEditText = movingOutManualAddressLayout.findViewById(R.id.movingOutAddressManualLineTwoText)
        val addressTown: TextInputEditText = movingOutManualAddressLayout.findViewById(R.id.movingOutAddressManualTownText)
        val addressCounty: TextInputEditText = movingOutManualAddressLayout.findViewById(R.id.movingOutAddressManualCountyText)
        val addressPostCode: TextInputEditText = movingOutManualAddressLayout.findViewById(R.id.movingOutAddressManualPostcodeText)
        return addressLine1.text!!.toString() + "," + addressLine2.text!!.toString() + "," + addressTown.text!!.toString() + "," +
                addressCounty.text!!.toString() + "," + addressPostCode.text!!.toString()
    }

    /**
     * Uses the same join as getManualMovingOutAddress, but reads the new-address field ids from
     * newAddressManuallyAddFields.
     */
    fun getManualNewAddress(newAddressManuallyAddFields: LinearLayout) : String {
        val addressLine1: TextInputEditText = newAddressManuallyAddFields.findViewById(R.id.newAddressManualAddressLineOneText)
        val addressLine2: TextInputEditText = newAddressManuallyAddFields.findViewById(R.id.newAddressManualAddressLineTwoText)
        val addressTown: TextInputEditText = newAddressManuallyAddFields.findViewById(R.id.newAddressManualTownText)
        val addressCounty: TextInputEditText = newAddressManuallyAddFields.findViewById(R.id.newAddressManualCountyText)
        val addressPostCode: TextInputEditText = newAddressManuallyAddFields.findViewById(R.id.newAddressManualPostcodeText)
        return addressLine1.text!!.toString() + "," + addressLine2.text!!.toString() + "," + addressTown.text!!.toString() + "," +
                addressCounty.text!!.toString() + "," + addressPostCode.text!!.toString()
    }

    fun getSearchedNewAddress(addressesDropDownList: AppCompatSpinner) : String {
        return addressesDropDownList.selectedItem.toString()
    }

    /**
     * The first three values are joined with bare commas, and the message follows a comma plus a
     * space. For example, name A, phone 1, email E and message M give A,1,E, M. Commas typed
     * inside a field are kept as they are, so the result can hold more than three commas.
     */
    fun getNewOccupantDetails(newOccupantNameText: TextInputEditText, newOccupantPhoneNumberText: TextInputEditText, newOccupantEmailText: TextInputEditText, anythingElseMessage: TextInputEditText) : String {
        return newOccupantNameText.text!!.toString() + "," + newOccupantPhoneNumberText.text!!.toString() + "," + newOccupantEmailText.text!!.toString() +
                ", " + anythingElseMessage.text!!.toString()
    }

    fun replaceMeterReadFragments(childFragmentManager: FragmentManager, containerViewId: Int, meterReadFragment: MeterReadFragment) {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        // containerViewId is used as the container view id, and replace removes fragments already
        // added to that container.
        fragmentTransaction.replace(containerViewId, meterReadFragment)
        // commit() schedules the transaction to run later on the main thread rather than at once.
        // It throws IllegalStateException if the FragmentManager has already saved its state.
        fragmentTransaction.commit()
    }
}
