/*
 * Shows a bottom sheet built from the success layout, and its done button dismisses the sheet.
 * Callers create it with newInstance and can show it under the shared tag value.
 */
package com.solmenix.cxr.meterread.lowerthanprevious

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.solmenix.cxr.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class LowerThanPreviousSuccessFragment : BottomSheetDialogFragment() {
    companion object {
        private val TAG = "LowerThanPreviousSuccessFragment"
        val tag: String
            get() = TAG

        fun newInstance() = LowerThanPreviousSuccessFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_lower_than_previous_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // By this point onCreateView has returned, so requireView gives back the inflated layout.
        // If no dialog is attached, the safe call makes the click do nothing.
        requireView().findViewById<Button>(R.id.doneButton).setOnClickListener {
            // close the bottom sheet
            dialog?.dismiss()
        }
    }
}
