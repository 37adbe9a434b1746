/*
 * Runs one password screen that either creates or resets a password, depending on the action type
 * passed in its arguments. onCreate copies the uuid, token, action type and email from the
 * arguments into the view model and the companion, so the fragment must be built through
 * newInstance. Text in the two fields flows into the view model on each keystroke. Submitting,
 * from the button or the keyboard action, either calls resetPassword or shows inline errors. The
 * view model's observables then drive the button state, the loading state, navigation on success
 * and error dialogs.
 */
package com.solmenix.cxr.login.password

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.analytics.Screen
import com.solmenix.cxr.common.hideKeyboard
import com.solmenix.cxr.login.LoginCoordinator
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.NewInstanceFragmentException
import com.solmenix.cxr.utils.customSoftKeyboardAction
import com.solmenix.cxr.utils.showSolmenixDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class PasswordFragment : Fragment() {
    /**
     * Both the arguments copied in onCreate and the values typed into the fields are stored here,
     * and the observers below read them back from it.
     */
    private val passwordViewModel: PasswordViewModel by viewModel()
    private val coordinator: LoginCoordinator by inject()
    private val analytics: AppAnalytics by inject()

    companion object {
        private const val ArgUUID = "uuid"
        private const val ArgToken = "token"
        private const val ArgActionType = "action_type"
        private const val ArgEmail = "params"
        val Tag = "PasswordFragment"
        // Lives in the companion, so one value is shared by every PasswordFragment instance; it is
        // set in onCreate and read when navigating after success.
        lateinit var email: String
        // A null email is stored as a null string; onCreate turns it into an empty string. The
        // action type travels as a Serializable.
        fun newInstance(uuid: String, token: String, actionType: PasswordActionType, email: String?) = PasswordFragment().apply {
            this.arguments = Bundle().apply {
                this.putString(ArgUUID, uuid)
                this.putString(ArgToken, token)
                this.putSerializable(ArgActionType, actionType)
                this.putString(ArgEmail, email)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each required argument throws NewInstanceFragmentException when it is absent, and the
        // safe cast makes a stored value of another type throw too.
        passwordViewModel.actionType = arguments?.getSerializable(ArgActionType) as? PasswordActionType
            ?: throw NewInstanceFragmentException()
        passwordViewModel.uuid = arguments?.getString(ArgUUID) ?: throw NewInstanceFragmentException()
        passwordViewModel.resetToken = arguments?.getString(ArgToken) ?: throw NewInstanceFragmentException()
        // orEmpty ensures the lateinit email is always initialised before the success observer
        // reads it, even when newInstance got a null email.
        email = arguments?.getString(ArgEmail).orEmpty()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupViews relies on the actionType assigned in onCreate, which always runs before
        // onViewCreated.
        setupViews()
        addViewListeners()
        observeViewModel()
    }

    override fun onResume() {
        super.onResume()
        when (passwordViewModel.actionType) {
            PasswordActionType.CREATE -> {
                analytics.trackScreen(Screen.CREATE_PASSWORD, activity)
            }
            PasswordActionType.RESET -> {
                analytics.trackScreen(Screen.RESET_PASSWORD, activity)
            }
        }

    }

    private fun setupViews() {
        // Picks the title and hint per action type, for example RESET shows the reset title and
        // the new-password hint.
        when (passwordViewModel.actionType) {
            PasswordActionType.CREATE -> {
                requireView().findViewById<TextView>(R.id.titleTextView).text =
                    getString(R.string.choose_your_password)
                requireView().findViewById<TextInputEditText>(R.id.passwordEditText).hint =
                    getString(R.string.password)
            }
            PasswordActionType.RESET -> {
                requireView().findViewById<TextView>(R.id.titleTextView).text =
                    getString(R.string.reset_your_password)
                requireView().findViewById<TextInputEditText>(R.id.passwordEditText).hint =
                    getString(R.string.new_password)
            }
        }
    }

    private fun observeViewModel() {
        // The submit button is enabled exactly when the view model reports the form as valid.
        passwordViewModel.formIsValid.observe(viewLifecycleOwner) { formIsValid ->
            requireView().findViewById<SolmenixButton>(R.id.submitButton).isEnabled =
                formIsValid
        }
        // Null emissions are ignored, so only an explicit true or false changes the loading state.
        passwordViewModel.showLoading.observe(viewLifecycleOwner) { showLoading ->
            showLoading?.let { showLoading(it) }
        }
        // Any non-null response navigates on, passing the shared email and the password currently
        // held in the view model; nothing happens if the fragment is detached from its activity.
        passwordViewModel.passwordResponse.observe(viewLifecycleOwner) { passwordResponse ->
            passwordResponse?.let {
                activity?.let {
                    coordinator.showPasswordSet(it, email, passwordViewModel.password)
                }
            }
        }
        // A null error, or one without a message, still opens a dialog, showing the generic
        // message.
        passwordViewModel.passwordError.observe(viewLifecycleOwner) { passwordError ->
            showErrorDialogue(passwordError?.message ?: getString(R.string.generic_error_message))
        }
    }

    private fun addViewListeners() {
        // The keyboard action on the confirm field submits the same way as the button.
        requireView().findViewById<TextInputEditText>(R.id.confirmPasswordEditText)
            .customSoftKeyboardAction {
                attemptReset()
            }
        requireView().findViewById<TextInputEditText>(R.id.passwordEditText).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Each keystroke stores the full text and clears the inline error, so a stale
                    // error does not stay while the user edits.
                    passwordViewModel.password = s.toString()
                    showPasswordError(false)
                }
            }
        )
        requireView().findViewById<TextInputEditText>(R.id.confirmPasswordEditText).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Same as above for the confirmation field; its error is cleared on every
                    // change.
                    passwordViewModel.confirmPassword = s.toString()
                    showConfirmPasswordError(false)
                }
            }
        )
        requireView().findViewById<SolmenixButton>(R.id.submitButton).setOnClickListener {
            attemptReset()
        }
    }

    private fun attemptReset() {
        // Hides the keyboard first so the result or inline errors are not covered.
        activity?.hideKeyboard()
        // A formIsValid that has not emitted yet is null here and counts as invalid, so the inline
        // errors are shown.
        if (passwordViewModel.formIsValid.value == true) {
            passwordViewModel.resetPassword()
        } else {
            // Both checks run, but each one decides its own message; with "abc" typed in both
            // fields only the length error appears.
            showPasswordError(true)
            showConfirmPasswordError(true)
        }
    }

    private fun showLoading(loading: Boolean) {
        if (loading) {
            // Inputs are disabled while loading so the text cannot change during a request, and
            // loading false reverses all three steps.
            requireView().findViewById<TextInputEditText>(R.id.passwordEditText).isEnabled = false
            requireView().findViewById<TextInputEditText>(R.id.confirmPasswordEditText).isEnabled =
                false
            requireView().findViewById<SolmenixButton>(R.id.submitButton).showLoading()
        } else {
            requireView().findViewById<TextInputEditText>(R.id.passwordEditText).isEnabled = true
            requireView().findViewById<TextInputEditText>(R.id.confirmPasswordEditText).isEnabled =
                true
            requireView().findViewById<SolmenixButton>(R.id.submitButton).hideLoading()
        }
    }

    private fun showPasswordError(show: Boolean) {
        requireView().findViewById<TextInputLayout>(R.id.passwordTextInputLayout).error =
            if (show)
                // Reads the field text itself, not the view model; 7 characters gives the error
                // and 8 clears it. Passing false always clears the error.
                if (requireView().findViewById<TextInputEditText>(R.id.passwordEditText).text.toString().length < 8)
                    getString(R.string.your_new_password_needs_8_chars)
                else null
            else null
    }

    private fun showConfirmPasswordError(show: Boolean) {
        requireView().findViewById<TextInputLayout>(R.id.confirmPasswordTextInputLayout).error =
            if (show)
                // Compares the two field texts as plain strings, so any difference, including
                // letter case or trailing spaces, shows the mismatch error.
                if (requireView().findViewById<TextInputEditText>(R.id.passwordEditText).text.toString() != requireView().findViewById<TextInputEditText>(
                        R.id.confirmPasswordEditText
                    ).text.toString()
                )
                    getString(R.string.these_passwords_dont_match)
                else null
            else null
    }

    private fun showErrorDialogue(message: String) {
        // Shows a one-button dialog with the generic error title, the given message and the error
        // animation.
        showSolmenixDialog(
            getString(R.string.generic_error_title),
            message,
            primaryCTA = getString(R.string.ok),
            lottieResId = R.raw.lottie_popup_error
        )
    }
}
