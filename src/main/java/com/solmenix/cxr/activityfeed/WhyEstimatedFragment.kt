/*
 * Shows the fragment_why_estimated layout and connects its toolbar subtitle button to help
 * content. On click it asks WhyEstimatedViewModel for content using the current context and, if
 * some comes back, passes it with the host activity to the injected MainCoordinator.
 */
package com.solmenix.cxr.activityfeed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class WhyEstimatedFragment : Fragment() {

    private val coordinator: MainCoordinator by inject()

    private val viewModel: WhyEstimatedViewModel by viewModel()

    companion object {

        // Derived from the class, so it follows any rename of the class.
        val Tag: String = WhyEstimatedFragment::class.java.simpleName

        @Suppress("unused")
        fun newInstance(): WhyEstimatedFragment {
            return WhyEstimatedFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_why_estimated, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The lookup is null-safe, so a layout without this button simply gets no listener.
        requireView().findViewById<ImageButton>(R.id.toolbarSubtitleButton)?.setOnClickListener {
            val helpContent = viewModel.getHelpContent(requireContext())
            // If the result is null or no activity is attached, the click does nothing.
            if (helpContent != null) {
                activity?.let {
                    coordinator.showHelpContent(it, helpContent)
                }
            }
        }
    }

}
