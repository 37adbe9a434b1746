/*
 * Runs the login screen: it copies the email and password fields into the view model as the user
 * types and starts a login from either the button or the password field's keyboard action. It then
 * reacts to the view model's LiveData streams. Field-level problems become inline errors, failures
 * become an error dialog chosen by error type, success hands off to the coordinator, and loading
 * blocks touch input. Listeners and observers are wired in onViewCreated, so they are bound to the
 * view lifecycle rather than the fragment's.
 */
package com.solmenix.cxr.login.main

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.analytics.Screen
import com.solmenix.cxr.common.hideKeyboard
import com.solmenix.cxr.login.LoginCoordinator
import com.solmenix.cxr.network.model.AuthorisationError
import com.solmenix.cxr.network.model.InvalidEmailAddressError
import com.solmenix.cxr.network.model.MigrationCredentialsError
import com.solmenix.cxr.network.model.NetworkError
import com.solmenix.cxr.network.model.PasswordlessError
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.utils.customSoftKeyboardAction
import com.solmenix.cxr.utils.showSolmenixDialog
import com.solmenix.cxr.utils.underlineText
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class LoginFragment : Fragment() {
    private val analytics: AppAnalytics by inject()
    private val coordinator: LoginCoordinator by inject()
    /**
     * Koin's viewModel() delegate ties this instance to the fragment, so it keeps email, password
     * and stream state across view recreation.
     */
    val loginViewModel: LoginViewModel by viewModel()

    companion object {
        val tag: String = "LoginFragment"

        fun newInstance(): LoginFragment = LoginFragment()
    }

    /**
     * Each popup value pairs a title resource with a message resource; the loginError observer
     * picks one by error type and resolves the strings against the current context.
     */
    private val networkErrorPopupValues = SolmenixDialog.DialogValues(
        R.string.unable_to_connect,
        R.string.unable_to_connect_message
    )

    private val credentialsErrorPopupValues = SolmenixDialog.DialogValues(
        R.string.made_a_mistake,
        R.string.invalid_credentials_message
    )

    private val migrationCredentialsErrorPopupValues = SolmenixDialog.DialogValues(
        R.string.generic_error_title,
        R.string.invalid_migration_credentials
    )

    private val invalidEmailErrorPopupValues = SolmenixDialog.DialogValues(
        R.string.made_a_mistake,
        R.string.invalid_email_message
    )

    private val passwordlessPopupValues = SolmenixDialog.DialogValues(
        R.string.reset_your_password,
        R.string.passwordless_message
    )

    /**
     * Fallback for any error not matched by type, including a null error, since an `is` check on
     * null is false.
     */
    private val unknownErrorPopupValues = SolmenixDialog.DialogValues(
        R.string.generic_error_title,
        R.string.generic_error_message
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireView() is valid here because onViewCreated runs after onCreateView has returned
        // the inflated layout.
        requireView().findViewById<Button>(R.id.forgottenEmailButton).underlineText()
        requireView().findViewById<Button>(R.id.forgottenPasswordButton).underlineText()

        val versionTextView = requireView().findViewById<TextView>(R.id.versionTextView)
        // The version string is fixed here and substituted into the format resource, so it does
        // not follow the build's own version.
        versionTextView.text = String.format(getString(R.string.app_version_format), "3.10.0")

        addViewListeners()
        observeViewModel()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so coming back to this screen from another one logs the
        // screen again.
        analytics.trackScreen(Screen.LOGIN, activity)
    }

    private fun addViewListeners() {
        val passwordEditText = requireView().findViewById<TextInputEditText>(R.id.passwordEditText)
        // The keyboard action and the login button both go through attemptLogin, so both paths
        // hide the keyboard first.
        passwordEditText.customSoftKeyboardAction {
            attemptLogin()
        }

        val loginButton = requireView().findViewById<SolmenixButton>(R.id.loginButton)
        loginButton.setOnClickListener {
            attemptLogin()
        }

        val emailEditText = requireView().findViewById<TextInputEditText>(R.id.emailEditText)
        emailEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(input: CharSequence?, start: Int, before: Int, count: Int) {
                // onTextChanged fires on every edit, so the view model's email always mirrors the
                // field; a null sequence is stored as an empty string.
                loginViewModel.email = input?.toString() ?: ""
            }
            override fun afterTextChanged(input: Editable?) {}
            override fun beforeTextChanged(input: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        passwordEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(input: CharSequence?, start: Int, before: Int, count: Int) {
                // Mirrors the password the same way, which is why login() can read the credentials
                // without them being passed in.
                loginViewModel.password = input?.toString() ?: ""
            }
            override fun afterTextChanged(input: Editable?) {}
            override fun beforeTextChanged(input: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        val forgottenEmailButton = requireView().findViewById<Button>(R.id.forgottenEmailButton)
        forgottenEmailButton.setOnClickListener {
            // activity is null once the fragment is detached; a click in that state does nothing.
            activity?.let {
                coordinator.showForgottenEmail(it)
            }
        }

        val forgottenPasswordButton = requireView().findViewById<Button>(R.id.forgottenPasswordButton)
        forgottenPasswordButton.setOnClickListener {
            analytics.trackEvent(AnalyticsEvent.Login.SelectForgotPassword())
            activity?.let {
                coordinator.forgottenPassword(it)
            }
        }
    }

    private fun observeViewModel() {
        // The view model emits the full set of invalid fields each time, and showInvalidData
        // redraws both fields from it.
        loginViewModel.invalidData.observe(viewLifecycleOwner, Observer { invalidData ->
            showInvalidData(invalidData)
        })

        loginViewModel.loginError.observe(viewLifecycleOwner, Observer { error ->
            context?.let {
                // Checks run top to bottom and the first matching type wins. For example, a
                // PasswordlessError gets the reset-password wording instead of a generic failure.
                val errorPopupValues = when (error) {
                    is NetworkError -> networkErrorPopupValues
                    is MigrationCredentialsError -> migrationCredentialsErrorPopupValues
                    is InvalidEmailAddressError -> invalidEmailErrorPopupValues
                    is AuthorisationError -> credentialsErrorPopupValues
                    is PasswordlessError -> passwordlessPopupValues
                    else -> unknownErrorPopupValues
                }

                showSolmenixDialog(
                    title = it.getString(errorPopupValues.title),
                    message = it.getString(errorPopupValues.message),
                    primaryCTA = it.getString(R.string.ok),
                    lottieResId = R.raw.lottie_popup_error,
                    listener = object : SolmenixDialog.SolmenixDialogListener {
                        override fun onPrimaryClicked(dialog: SolmenixDialog) {
                            // Only a PasswordlessError turns OK into navigation: it opens the
                            // forgotten-password flow with the email currently held in the view
                            // model. Every error dismisses the dialog either way.
                            if (error is PasswordlessError) {
                                activity?.let {
                                    coordinator.forgottenPassword(it, loginViewModel.email)
                                }
                            }
                            dialog.dismiss()
                        }
                    })
            }
        })

        loginViewModel.loginSuccess.observe(viewLifecycleOwner, Observer { success ->
            if (success) {
                activity?.let {
                    coordinator.loggedIn(it)
                }
            }
        })

        loginViewModel.showLoading.observe(viewLifecycleOwner, Observer { showLoading ->
            if (showLoading) {
                // FLAG_NOT_TOUCHABLE makes the whole window ignore touches during a request, which
                // blocks repeat logins and edits. It is removed again only when a false value
                // arrives.
                activity?.window?.addFlags(LayoutParams.FLAG_NOT_TOUCHABLE)
                requireView().findViewById<SolmenixButton>(R.id.loginButton).showLoading()
            } else {
                activity?.window?.clearFlags(LayoutParams.FLAG_NOT_TOUCHABLE)
                requireView().findViewById<SolmenixButton>(R.id.loginButton).hideLoading()
            }
        })
    }

    /**
     * The keyboard is hidden only when an activity is attached, but login() is called in either
     * case.
     */
    private fun attemptLogin() {
        activity?.apply {
            hideKeyboard()
        }
        loginViewModel.login()
    }

    /**
     * Each field's error is cleared whenever its flag is absent, so an empty set removes both
     * messages. For example, {PASSWORD_EMPTY} clears the email error and shows only the password
     * prompt.
     */
    private fun showInvalidData(invalidData: Set<LoginViewModel.InvalidData>) {
        if (invalidData.contains(LoginViewModel.InvalidData.EMAIL_EMPTY)) {
            requireView().findViewById<TextInputLayout>(R.id.emailTextInputLayout).error =
                getString(R.string.please_enter_your_email)
        } else {
            requireView().findViewById<TextInputLayout>(R.id.emailTextInputLayout).error = null
        }

        if (invalidData.contains(LoginViewModel.InvalidData.PASSWORD_EMPTY)) {
            requireView().findViewById<TextInputLayout>(R.id.passwordTextInputLayout).error =
                getString(R.string.please_enter_your_password)
        } else {
            requireView().findViewById<TextInputLayout>(R.id.passwordTextInputLayout).error = null
        }
    }
}
