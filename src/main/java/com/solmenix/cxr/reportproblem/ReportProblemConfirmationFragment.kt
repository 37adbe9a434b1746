/*
 * Shows the confirmation screen after a problem report is sent. onViewCreated reads the customer's
 * email from the view model, appends it to the confirmation text and bolds it. It also embeds an
 * extra content child fragment when the showExtraContent flag is set. The flag reaches the
 * fragment only through the arguments bundle built by newInstance. onResume replays the success
 * animation, and the Done button pops the back stack.
 */
package com.solmenix.cxr.reportproblem

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.main.MainFragment
import com.solmenix.cxr.utils.boldenSubstring
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class ReportProblemConfirmationFragment : Fragment() {
    private val reportProblemViewModel by viewModel<ReportProblemViewModel>()
    private val coordinator by inject<MainCoordinator>()

    companion object {
        const val Tag = "ReportProblemConfirmation"
        private const val ArgShowExtraContent = "showExtraContent"

        // The flag goes in the arguments Bundle, not a field, so it survives when the framework
        // recreates the fragment through its no-argument constructor.
        fun newInstance(showExtraContent: Boolean = false): ReportProblemConfirmationFragment {
            return ReportProblemConfirmationFragment().also {
                val bundle = Bundle()
                bundle.putBoolean(ArgShowExtraContent, showExtraContent)
                it.arguments = bundle
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_report_problem_confirmation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This is null when there is no customer or no email. The text then shows only the base
        // string, and no bolding is attempted.
        val email = reportProblemViewModel.getCustomer()?.emailAddress

        requireView().findViewById<TextView>(R.id.reportProblemConfirmationTextView).apply {
            // orEmpty turns a null email into "", so the text never ends in the literal word
            // "null".
            text = getString(R.string.report_problem_confirmation) + email.orEmpty()
        }

        if (email != null) {
            requireView().findViewById<TextView>(R.id.reportProblemConfirmationTextView).apply {
                boldenSubstring(email)
            }
        }
        // With no arguments, or the flag false, the extra content container stays empty.
        arguments?.let {
            if (it.getBoolean(ArgShowExtraContent)) {
                showExtraContentFragment()
            }
        }
        // Return to the help content if it is on the back stack, otherwise to the main screen
        requireView().findViewById<Button>(R.id.doneButton).setOnClickListener {
            activity?.apply {
                this.supportFragmentManager.apply {
                    // With flags 0, this pops entries above the named one and leaves it in place.
                    // It returns false when that name is not on the stack, which triggers the
                    // asynchronous fallback to MainFragment.tag.
                    if (!popBackStackImmediate("HelpContentFragment", 0)) {
                        popBackStack(MainFragment.tag, 0)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs in onResume, not onViewCreated, so the animation plays again each time the
        // screen returns to the foreground.
        requireView().findViewById<LottieAnimationView>(R.id.successLottieAnimation).playAnimation()
    }

    private fun showExtraContentFragment() {
        val fragment = ExtraContentFragment.newInstance()
        childFragmentManager.beginTransaction().apply {
            // replace, not add, keeps at most one child in the container if onViewCreated runs
            // again.
            replace(R.id.extraContentLayout, fragment)
            commit()
        }
    }
}
