/*
 * Shows a bottom sheet that confirms a zero-consumption submission and offers two actions. The
 * standing charge link asks the shared ZeroConsumptionViewModel for a help subject and, if one is
 * found, closes the sheet and hands it to the coordinator. The done button only closes the sheet.
 */
package com.solmenix.cxr.meterread.zeroconsumption

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

class ZeroConsumptionSuccessFragment : BottomSheetDialogFragment() {
    /**
     * Taken from the Koin root scope the first time the link handler runs, not when the fragment
     * is created.
     */
    private val coordinator: MainCoordinator by lazy {
        getKoin().rootScope.get(MainCoordinator::class.java)
    }

    /**
     * Resolved through Koin on first use, which only happens inside the link's click handler.
     */
    private val zeroConsumptionViewModel: ZeroConsumptionViewModel by lazy {
        getViewModel<ZeroConsumptionViewModel>()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_zero_con_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.standingChargeLink).setOnClickListener {
            (activity)?.also { activity ->
                zeroConsumptionViewModel.getHelpPage(activity.applicationContext)?.also {
                    // The sheet is dismissed before navigation starts, so the help screen does not
                    // open beneath it.
                    dialog?.dismiss()
                    coordinator.showHelpSubject(activity, it)
                }
            }
        }
        requireView().findViewById<Button>(R.id.doneButton).setOnClickListener {
            dialog?.dismiss()
        }
    }

    companion object {
        val tag: String
            get() = Tag

        private const val Tag = "ZeroConsumptionSuccessFragment"
        fun newInstance(): ZeroConsumptionSuccessFragment = ZeroConsumptionSuccessFragment()
    }
}
