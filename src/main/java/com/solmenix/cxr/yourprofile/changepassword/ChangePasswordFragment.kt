/*
 * Runs a change-password form. It copies each text field into ChangePasswordViewModel as the user
 * types, and asks the view model to submit when the button or the confirm field's keyboard action
 * is used. The view model's invalidData, updateError and updateSuccess LiveData drive the UI:
 * field errors and the submit button state, a generic error dialog, or a success animation after
 * which the screen is left. The email must come through newInstance, because onCreate copies it
 * into the view model before any view exists. Listeners and observers are attached in
 * onViewCreated and bound to the view lifecycle.
 */
package com.solmenix.cxr.yourprofile.changepassword

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.solmenix.cxr.R
import com.solmenix.cxr.settings.SettingsCoordinator
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.FullScreenLottieDialogListener
import com.solmenix.cxr.utils.NewInstanceFragmentException
import com.solmenix.cxr.utils.customSoftKeyboardAction
import com.solmenix.cxr.utils.showSolmenixDialog
import com.solmenix.cxr.utils.showLottieDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class ChangePasswordFragment : Fragment() {

    companion object {
        const val Tag = "ChangePasswordFragment"

        private const val ArgCurrentEmail = "currentEmail"

        /**
         * Use this instead of the plain constructor: a fragment built without this argument makes
         * onCreate throw NewInstanceFragmentException.
         */
        fun newInstance(email: String): ChangePasswordFragment {
            val fragment = ChangePasswordFragment()
            val args = Bundle()
            args.putString(ArgCurrentEmail, email)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Koin scopes this view model to the fragment, so typed values and the error set outlive a
     * view being recreated.
     */
    val changePasswordViewModel: ChangePasswordViewModel by viewModel()
    val coordinator: SettingsCoordinator by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments are restored when the system recreates the fragment, so the email is set again
        // on each creation.
        val currentEmail = arguments?.getString(ArgCurrentEmail) ?: throw NewInstanceFragmentException()
        changePasswordViewModel.currentEmail = currentEmail
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        addViewListeners()
        observeViewModel()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun addViewListeners() {
        // The keyboard action on the last field runs the same validation and submit path as the
        // submit button.
        requireView().findViewById<TextInputEditText>(R.id.confirmNewPasswordEditText).apply {
            customSoftKeyboardAction {
                changePasswordViewModel.changePassword()
            }
        }

        requireView().findViewById<TextInputEditText>(R.id.currentPasswordEditText).apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Fires on every keystroke. Each assignment runs the view model setter, which
                // drops this field's error and may re-post invalidData, so showInvalidData runs
                // again while typing.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    changePasswordViewModel.currentPassword = s.toString()
                }
            })
        }

        requireView().findViewById<TextInputEditText>(R.id.newPasswordEditText).apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Editing the new password clears both the "too short" and the "don't match"
                    // errors in the view model.
                    changePasswordViewModel.newPassword = s.toString()
                }
            })
        }

        requireView().findViewById<TextInputEditText>(R.id.confirmNewPasswordEditText).apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Editing the confirm field clears only the "don't match" error.
                    changePasswordViewModel.confirmNewPassword = s.toString()
                }
            })
        }

        requireView().findViewById<SolmenixButton>(R.id.submitButton).apply {
            setOnClickListener {
                changePasswordViewModel.changePassword()
            }
        }
    }

    private fun observeViewModel() {
        // Each post, including re-posts from the field setters, redraws all field errors and
        // recomputes the submit button state.
        changePasswordViewModel.invalidData.observe(viewLifecycleOwner, Observer { invalidData ->
            showInvalidData(invalidData)
        })

        // The posted error value is ignored; every failure shows the same generic dialog.
        changePasswordViewModel.updateError.observe(viewLifecycleOwner, Observer { error ->
            showErrorDialog()
        })

        // updateSuccess starts as false, so the value delivered when observing begins shows no
        // dialog.
        changePasswordViewModel.updateSuccess.observe(viewLifecycleOwner, Observer { successfullyUpdated ->
            if (successfullyUpdated)
                showSuccessDialog()
        })
    }

    private fun showErrorDialog() {
        showSolmenixDialog(
            title = getString(R.string.generic_error_title),
            message = getString(R.string.generic_error_message),
            primaryCTA = getString(R.string.ok)
        )
    }

    private fun showSuccessDialog() {
        showLottieDialog(R.raw.popup_tick, "Password changed", object : FullScreenLottieDialogListener {
            override fun onAnimationComplete() {
                // Backs out through the host activity once the tick animation ends. If the
                // fragment is already detached, activity is null and nothing happens.
                activity?.onBackPressed()
            }
        })
    }

    private fun showInvalidData(invalidData: Set<ChangePasswordViewModel.InvalidData>) {
        // All three errors are cleared first, because the set only names the problems present now.
        // Without this, an error fixed since the last post would stay on screen.
        requireView().findViewById<TextInputLayout>(R.id.currentPasswordTextInputLayout).apply {
            error = null
        }
        requireView().findViewById<TextInputLayout>(R.id.newPasswordTextInputLayout).apply {
            error = null
        }
        requireView().findViewById<TextInputLayout>(R.id.confirmNewPasswordTextInputLayout).apply {
            error = null
        }

        if (invalidData.contains(ChangePasswordViewModel.InvalidData.CURRENT_PASSWORD_EMPTY)) {
            requireView().findViewById<TextInputLayout>(R.id.currentPasswordTextInputLayout).apply {
                error = getString(R.string.please_enter_your_password)
            }
        }

        // A mismatch is shown on the confirm field, and a short password is shown on the
        // new-password field. For example, new "abc" with confirm "abd" marks both fields.
        if (invalidData.contains(ChangePasswordViewModel.InvalidData.NEW_PASSWORDS_DONT_MATCH)) {
            requireView().findViewById<TextInputLayout>(R.id.confirmNewPasswordTextInputLayout).apply {
                error = getString(R.string.these_passwords_dont_match)
            }
        }

        if (invalidData.contains(ChangePasswordViewModel.InvalidData.NEW_PASSWORD_SHORT)) {
            requireView().findViewById<TextInputLayout>(R.id.newPasswordTextInputLayout).apply {
                error = getString(R.string.your_new_password_needs_8_chars)
            }
        }

        // Enabled only when all three fields have text and the view model's error set is empty.
        requireView().findViewById<SolmenixButton>(R.id.submitButton).apply {
            isEnabled = changePasswordViewModel.canEnableSubmitButton()
        }
    }

    private fun showResetPasswordDialog() {
        // The message inserts the email that onCreate copied into the view model.
        showSolmenixDialog(
            title = getString(R.string.check_your_email),
            message = getString(R.string.reset_password_email_sent, changePasswordViewModel.currentEmail),
            lottieResId = R.raw.lottie_popup_emailsent,
            primaryCTA = getString(R.string.ok)
        )
    }
}
