/*
 * Runs the screen where a user changes their account email by entering a new address and their
 * password, and where they can ask for a password reset email. onCreate copies the current email
 * from the arguments into the view model. The view setup then wires the inputs so every edit is
 * mirrored into the view model and each submit calls it. Results come back through LiveData
 * observers tied to the view lifecycle; these toggle the fields, the submit button spinner, the
 * field errors and the dialogs. The submit button's loading state follows isLoading, while the
 * forgotten-password spinner is driven separately by showLoading.
 */
package com.solmenix.cxr.yourprofile.changeemail

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.solmenix.cxr.R
import com.solmenix.cxr.settings.SettingsCoordinator
import com.solmenix.cxr.utils.SolmenixAppBarLayout
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.utils.NewInstanceFragmentException
import com.solmenix.cxr.utils.customSoftKeyboardAction
import com.solmenix.cxr.utils.showSolmenixDialog
import com.solmenix.cxr.utils.underlineText
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class ChangeEmailFragment : Fragment(), SolmenixAppBarLayout.Listener {

    val coordinator: SettingsCoordinator by inject()
    val changeEmailViewModel: ChangeEmailViewModel by viewModel()

    companion object {
        private const val ArgCurrentEmail = "currentEmail"
        const val Tag = "ChangeEmailFragment"

        // Creating the fragment through this method is required, because onCreate throws
        // NewInstanceFragmentException when the current email argument is absent, for example if
        // the fragment was built with its plain constructor.
        fun newInstance(currentEmail: String) : ChangeEmailFragment {
            val fragment = ChangeEmailFragment()
            val bundle = Bundle()
            bundle.putString(ArgCurrentEmail, currentEmail)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments bundle is kept by the framework, so this also repopulates the view model
        // when the fragment is recreated.
        arguments?.getString(ArgCurrentEmail)?.let {
            changeEmailViewModel.currentEmail = it
        } ?: throw NewInstanceFragmentException()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_change_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SolmenixAppBarLayout>(R.id.appBar).listener = this

        // This relies on onCreate having already set currentEmail.
        requireView().findViewById<TextView>(R.id.emailTextView).text = changeEmailViewModel.currentEmail

        requireView().findViewById<Button>(R.id.forgottenPasswordButton).underlineText()

        addViewListeners()
        addViewModelObservers()
    }

    private fun addViewListeners() {
        // The keyboard action on the password field submits exactly as the submit button does.
        requireView().findViewById<TextInputEditText>(R.id.passwordEditText).customSoftKeyboardAction {
            changeEmailViewModel.changeEmail()
        }

        // Each change copies the field's full text, so the view model always holds the latest
        // value rather than only the text present at submit time.
        requireView().findViewById<TextInputEditText>(R.id.newEmailEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                changeEmailViewModel.newEmail = s.toString()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        requireView().findViewById<TextInputEditText>(R.id.passwordEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                changeEmailViewModel.password = s.toString()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        requireView().findViewById<SolmenixButton>(R.id.submitButton).setOnClickListener {
            changeEmailViewModel.changeEmail()
        }

        requireView().findViewById<Button>(R.id.forgottenPasswordButton).setOnClickListener {
            // The spinner is shown before the request starts. Only the forgotPasswordSuccess or
            // forgotPasswordError observers hide it again.
            showLoading(true)
            changeEmailViewModel.resetPassword()
        }
    }

    private fun addViewModelObservers() {
        // Observing with viewLifecycleOwner drops these observers when the view is destroyed. When
        // the view is rebuilt they are registered afresh, so they do not pile up.
        changeEmailViewModel.invalidData.observe(viewLifecycleOwner, {
            showInvalidData(it)
        })
        // While loading, both inputs are locked. When loading ends, the button becomes clickable
        // only if canEnableSubmitButton still allows it, so invalid input stays blocked.
        changeEmailViewModel.isLoading.observe(viewLifecycleOwner, {
            requireView().findViewById<TextInputEditText>(R.id.newEmailEditText).isEnabled = !it
            requireView().findViewById<TextInputEditText>(R.id.passwordEditText).isEnabled = !it
            if (it) {
                requireView().findViewById<SolmenixButton>(R.id.submitButton).showLoading()
            } else {
                requireView().findViewById<SolmenixButton>(R.id.submitButton).hideLoading(changeEmailViewModel.canEnableSubmitButton())
            }
        })
        // A false value is ignored, and only true opens the dialog.
        changeEmailViewModel.updateSuccess.observe(viewLifecycleOwner, {
            if (it) {
                showSuccessDialog()
            }
        })
        // The spinner is hidden whatever the value is, so a false result restores the button
        // without showing a dialog.
        changeEmailViewModel.forgotPasswordSuccess.observe(viewLifecycleOwner, {
            if (it) showResetPasswordDialog()
            showLoading(false)
        })
        // The emitted value is not read, so every emission shows the same generic error.
        changeEmailViewModel.forgotPasswordError.observe(viewLifecycleOwner, {
            showErrorDialog()
            showLoading(false)
        })
        // This leaves loading state alone, because the submit button spinner is reset by the
        // isLoading observer.
        changeEmailViewModel.updateError.observe(viewLifecycleOwner, {
            showErrorDialog()
        })
    }

    private fun showSuccessDialog() {
        showSolmenixDialog(
            getString(R.string.check_your_email),
            getString(R.string.change_email_email_sent, changeEmailViewModel.newEmail),
            primaryCTA = getString(R.string.ok),
            lottieResId = R.raw.lottie_popup_emailsent,
            listener = object : SolmenixDialog.SolmenixDialogListener {
                // Confirming closes the dialog and then navigates back out of this screen through
                // the activity.
                override fun onPrimaryClicked(dialog: SolmenixDialog) {
                    dialog.dismiss()
                    activity?.onBackPressed()
                }

                override fun onSecondaryClicked(dialog: SolmenixDialog) { dialog.dismiss() }
            }
        )
    }

    private fun showResetPasswordDialog() {
        showSolmenixDialog(
            getString(R.string.check_your_email),
            getString(R.string.reset_password_email_sent, changeEmailViewModel.currentEmail),
            primaryCTA = getString(R.string.ok),
            lottieResId = R.raw.lottie_popup_emailsent
        )
    }

    private fun showErrorDialog() {
        showSolmenixDialog(
            getString(R.string.generic_error_title),
            getString(R.string.generic_error_message),
            primaryCTA = getString(R.string.ok)
        )
    }

    /**
     * Each field's error is set or cleared independently. For example, the set {PASSWORD_EMPTY}
     * clears any error on the new email field and shows the password message. The submit button's
     * enabled state is then recomputed from the view model.
     */
    private fun showInvalidData(it: Set<ChangeEmailViewModel.InvalidData>) {
        if (it.contains(ChangeEmailViewModel.InvalidData.NEW_EMAIL_INVALID)) {
            requireView().findViewById<TextInputLayout>(R.id.newEmailTextInputLayout).error = getString(R.string.new_email_isnt_valid)
        } else {
            requireView().findViewById<TextInputLayout>(R.id.newEmailTextInputLayout).error = null
        }
        if (it.contains(ChangeEmailViewModel.InvalidData.PASSWORD_EMPTY)) {
            requireView().findViewById<TextInputLayout>(R.id.passwordTextInputLayout).error = getString(R.string.please_enter_your_password)
        } else {
            requireView().findViewById<TextInputLayout>(R.id.passwordTextInputLayout).error = null
        }
        requireView().findViewById<SolmenixButton>(R.id.submitButton).isEnabled = changeEmailViewModel.canEnableSubmitButton()
    }

    /**
     * The toolbar's primary button does nothing on this screen.
     */
    override fun onToolbarPrimaryButtonClicked() {}

    /**
     * Using INVISIBLE instead of GONE keeps each view's layout space, so neighbouring views do not
     * move when the button and spinner swap. The animation is paused while the spinner is hidden
     * and restarted when it is shown again.
     */
    fun showLoading(value: Boolean) {
        if (value) {
            requireView().findViewById<Button>(R.id.forgottenPasswordButton).visibility = View.INVISIBLE
            requireView().findViewById<Button>(R.id.forgottenPasswordButton).isEnabled = false
            requireView().findViewById<LottieAnimationView>(R.id.lottieForgotSpinnerView).apply {
                visibility = View.VISIBLE
                playAnimation()
            }
        } else {
            requireView().findViewById<LottieAnimationView>(R.id.lottieForgotSpinnerView).apply {
                visibility = View.INVISIBLE
                pauseAnimation()
            }
            requireView().findViewById<Button>(R.id.forgottenPasswordButton).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.forgottenPasswordButton).isEnabled = true
        }
    }
}
