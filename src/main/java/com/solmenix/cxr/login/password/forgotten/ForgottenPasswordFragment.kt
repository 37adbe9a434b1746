/*
 * Shows a form for requesting a password reset email and wires it to ForgottenPasswordViewModel.
 * The email argument seeds the view model in onCreate and is copied into the text field. After
 * that, every text change writes back to the view model, whose validation enables or disables the
 * submit button. Tapping submit hides the keyboard and starts the request. LiveData observers,
 * tied to viewLifecycleOwner, toggle the button spinner, hand the email to the coordinator on
 * success and show a dialog with the error message on failure.
 */
package com.solmenix.cxr.login.password.forgotten

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.analytics.Screen
import com.solmenix.cxr.login.LoginCoordinator
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.utils.hideKeyboard
import com.solmenix.cxr.utils.showSolmenixDialog
import com.google.android.material.textfield.TextInputEditText
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

class ForgottenPasswordFragment : Fragment() {

    /**
     * Resolved from Koin the first time it is read, which is in onResume.
     */
    private val analytics: AppAnalytics by lazy {
        getKoin().get()
    }

    //DI
    private val coordinator: LoginCoordinator by lazy {
        getKoin().get()
    }

    /**
     * onCreate is the first place that reads this, so the view model is created there.
     */
    val forgottenPasswordViewModel by lazy { getViewModel<ForgottenPasswordViewModel>() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing arguments bundle or a null email stored by newInstance both become "".
        // Assigning it runs the setter, which posts formIsValid as false.
        val email = arguments?.getString(ArgEmail).orEmpty()
        forgottenPasswordViewModel.email = email
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_forgotten_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The email is appended before addViewListeners registers the TextWatcher, so this
        // insertion does not call onTextChanged. The view model already holds the same value.
        requireView().findViewById<TextInputEditText>(R.id.emailEditText)
            .text?.append(forgottenPasswordViewModel.email)
        addViewListeners()
        observeViewModel()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen logs it again.
        analytics.trackScreen(Screen.FORGOTTEN_PASSWORD, activity)
    }

    private fun addViewListeners() {
        requireView().findViewById<SolmenixButton>(R.id.submitEmailButton)
            .setOnClickListener {
                // The keyboard is hidden before the request starts, so it does not cover the
                // loading state or the error dialog.
                it.hideKeyboard()
                forgottenPasswordViewModel.requestPasswordResetEmail()
            }

        requireView().findViewById<TextInputEditText>(R.id.emailEditText)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                }

                override fun beforeTextChanged(
                    p0: CharSequence?,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {
                }

                override fun onTextChanged(
                    p0: CharSequence?,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {
                    // A null sequence becomes "". Because the setter revalidates, deleting the
                    // last character sets "" and disables the submit button.
                    val email = p0?.toString().orEmpty()
                    forgottenPasswordViewModel.email = email
                }
            })
    }

    private fun observeViewModel() {
        // formIsValid starts as false, so the button stays disabled until the email is non-empty.
        forgottenPasswordViewModel.formIsValid.observe(viewLifecycleOwner, Observer {
            val submitButton = requireView().findViewById<SolmenixButton>(R.id.submitEmailButton)
            submitButton.isEnabled = it
        })

        forgottenPasswordViewModel.showLoading.observe(viewLifecycleOwner, Observer {
            if (it) {
                requireView().findViewById<SolmenixButton>(R.id.submitEmailButton).showLoading()
            } else {
                requireView().findViewById<SolmenixButton>(R.id.submitEmailButton).hideLoading()
            }
        })

        // Only a true value navigates. The coordinator gets the view model's current email at the
        // time the event arrives, and nothing happens if the fragment is detached.
        forgottenPasswordViewModel.emailRequested.observe(viewLifecycleOwner, Observer {
            if (it) {
                activity?.let { activity ->
                    coordinator.passwordResetEmailRequested(
                        forgottenPasswordViewModel.email,
                        activity
                    )
                }
            }
        })

        // The dialog is skipped when the fragment has no context. Both buttons only dismiss it,
        // and the title and button text come from string resources.
        forgottenPasswordViewModel.error.observe(viewLifecycleOwner, Observer {
            context?.let { context ->
                showSolmenixDialog(
                    title = context.getString(R.string.forgotten_password),
                    message = it.message,
                    primaryCTA = context.getString(R.string.ok),
                    listener = object : SolmenixDialog.SolmenixDialogListener {
                        override fun onPrimaryClicked(dialog: SolmenixDialog) {
                            dialog.dismiss()
                        }

                        override fun onSecondaryClicked(dialog: SolmenixDialog) {
                            dialog.dismiss()
                        }
                    }
                )
            }
        })
    }

    companion object {
        /**
         * This key is shared by newInstance, which writes it, and onCreate, which reads it.
         */
        private const val ArgEmail = "email"
        val Tag = "ForgottenPasswordFragment"

        /**
         * Use this factory method to create a new instance of this fragment
         */
        fun newInstance(email: String?) =
            ForgottenPasswordFragment().apply {
                // A null email is stored as is, and onCreate turns it into "".
                arguments = Bundle().apply {
                    putString(ArgEmail, email)
                }
            }
    }
}
