/*
 * Shows a static layout whose only wired behaviour is a link that hands control to the injected
 * coordinator to start setting up a new home. The fragment keeps no state of its own, and Koin
 * resolves the coordinator lazily, on its first use.
 */
package com.solmenix.cxr.reportproblem

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R

import org.koin.android.ext.android.inject

class ExtraContentFragment : Fragment() {

    private val coordinator by inject<MainCoordinator>()

    companion object {

        const val Tag = "ExtraContent"

        fun newInstance(): ExtraContentFragment {
            return ExtraContentFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_extra_content, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The safe call skips attaching the listener if the inflated layout has no view with this
        // id.
        requireView().findViewById<TextView>(R.id.linkNewHome)?.setOnClickListener {
            // The non-null assertion requires the fragment to still be attached to an activity
            // when the click is handled.
            coordinator.goToSetupNewHome(activity!!)
        }
    }
}
