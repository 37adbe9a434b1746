/*
 * Collects a free-text description for a problem report and submits it through the report view
 * model. The subject comes in as a fragment argument and is copied into the view model in
 * onCreate. Each edit of the text field is then mirrored into the view model's description, and
 * the submit button calls sendMessage. LiveData observers drive the button's loading state, show
 * an error dialog on failure and pass control to the coordinator's confirmation screen on success.
 * They are bound to viewLifecycleOwner, so they stop delivering when the view is destroyed.
 */
package com.solmenix.cxr.reportproblem

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.NetworkError
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.NewInstanceFragmentException
import com.solmenix.cxr.utils.showSolmenixDialog
import com.google.android.material.textfield.TextInputEditText

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class MessageFragment : Fragment() {

    private val coordinator by inject<MainCoordinator>()

    /**
     * Koin's viewModel() scopes this instance to the fragment, so the subject and description set
     * on it outlive a configuration change of the view.
     */
    private val reportProblemViewModel: ReportProblemViewModel by viewModel()

    companion object {

        private const val ArgSubject = "subject"

        private const val Tag = "MessageFragment"

        fun getTag(): String {
            return Tag
        }

        fun newInstance(subject: String): MessageFragment {
            val fragment = MessageFragment()
            val args = Bundle()
            // The value is stored with putSerializable but read back with getString. This works
            // because the stored object is a String.
            args.putSerializable(ArgSubject, subject)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument means the fragment was not built through newInstance, and creation
        // fails with this exception.
        reportProblemViewModel.subject =
            arguments?.getString(ArgSubject) ?: throw NewInstanceFragmentException()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_report_message, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.reporProblemSubject).text =
            reportProblemViewModel.subject

        addViewListeners()
        addViewModelObservers()
    }

    private fun addViewModelObservers() {
        reportProblemViewModel.isLoading.observe(viewLifecycleOwner, {
            if (it) {
                requireView().findViewById<SolmenixButton>(R.id.submitButton).showLoading()
            } else {
                // When loading ends, the button is given whether a description is present, the
                // same condition the text watcher uses for isEnabled.
                requireView().findViewById<SolmenixButton>(R.id.submitButton)
                    .hideLoading(reportProblemViewModel.description.isNotEmpty())
            }
        })

        reportProblemViewModel.requestError.observe(viewLifecycleOwner, {
            showRequestError(it)
        })

        reportProblemViewModel.requestSuccess.observe(viewLifecycleOwner, {
            if (it) {
                // Navigation is skipped if the fragment is detached. The subject is read from the
                // arguments again, which is the same value copied into the view model.
                activity?.let { activity ->
                    coordinator.showReportProblemConfirmation(activity, arguments?.getString(ArgSubject))
                }
            }
        })
    }

    private fun addViewListeners() {
        requireView().findViewById<TextInputEditText>(R.id.reportMessageEditText)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // For example, typing "a" enables the button, and deleting back to "" disables
                    // it.
                    requireView().findViewById<SolmenixButton>(R.id.submitButton).isEnabled =
                        s != null && s.isNotEmpty()
                    // This reads the field's own text rather than s, and both hold the same
                    // content here.
                    reportProblemViewModel.description =
                        requireView().findViewById<TextInputEditText>(R.id.reportMessageEditText).text.toString()
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

            })

        requireView().findViewById<SolmenixButton>(R.id.submitButton).setOnClickListener {
            reportProblemViewModel.sendMessage()
        }
    }

    private fun showRequestError(error: SolmenixError) {
        // A NetworkError selects the offline title, message and animation. Every other
        // SolmenixError gets the generic error title, message and animation.
        val isNetworkError = error is NetworkError
        showSolmenixDialog(
            title = getString(
                if (isNetworkError) {
                    R.string.unable_to_connect
                } else {
                    R.string.generic_error_title
                }
            ),
            message = getString(
                if (isNetworkError) {
                    R.string.unable_to_connect_message
                } else {
                    R.string.generic_error_message
                }
            ),
            primaryCTA = getString(R.string.ok),
            lottieResId = if (isNetworkError) {
                R.raw.lottie_popup_offline
            } else {
                R.raw.lottie_popup_error
            }
        )
    }
}
