package com.solmenix.cxr.login.registration

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.analytics.Screen
import com.solmenix.cxr.common.hideKeyboard
import com.solmenix.cxr.login.LoginCoordinator
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.GenericError
import com.solmenix.cxr.network.model.NetworkError
import com.solmenix.cxr.utils.customSoftKeyboardAction
import kotlinx.android.synthetic.main.fragment_register_account_number.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class RegisterForOnlineAccountFragment : Fragment() {
    private val registerForOnlineAccountViewModel: RegisterForOnlineAccountViewModel by viewModel()
    private val analytics: AppAnalytics by inject()
    private val coordinator: LoginCoordinator by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_register_account_number, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addViewListeners()
        observeViewModel()
    }

    override fun onResume() {
        super.onResume()
        // Tracked in onResume so each return to this screen is recorded.
        analytics.trackScreen(Screen.REGISTER_FOR_ONLINE_ACCOUNT, activity)
    }

    private fun addViewListeners() {
        // Handle keyboard action that should attempt user verification.
        postcodeEditText.customSoftKeyboardAction {
            attemptVerifyUser()
        }

        onlineAccountRegisterContinue.setOnClickListener {
            attemptVerifyUser()
        }

        accountEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Not implemented
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Not implemented
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Keeps the ViewModel in step with the field, since verifyUser and the email
                // registration step read these values.
                registerForOnlineAccountViewModel.accountNumber = p0?.toString() ?: ""
                // Reset error messages while user is editing.
                showError(false)
                showErrorCard(false)
            }
        })

        postcodeEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Not implemented
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Not implemented
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                registerForOnlineAccountViewModel.postcode = p0?.toString() ?: ""
                // Reset error messages while user is editing.
                showError(false)
                showErrorCard(false)
            }
        })
    }

    private fun observeViewModel() {
        // Observe if we should show a loading state.
        registerForOnlineAccountViewModel.showLoading.observe(viewLifecycleOwner, { shouldShow ->
            if (shouldShow) {
                onlineAccountRegisterContinue.showLoading()
            } else {
                onlineAccountRegisterContinue.hideLoading()
            }
        })

        // Observer error messages returned from server.
        registerForOnlineAccountViewModel.registrationError.observe(
            viewLifecycleOwner,
            { error ->
                error?.let {
                    showErrorCard(true, it)

                    // If the account was not found, show an error on form fields.
                    when (error.code) {
                        // A 404 also marks both fields, since either the account number or the
                        // postcode may be wrong.
                        404 -> showError(true)
                    }
                }
            })

        // Observer if the user is found once verification has been attempted.
        registerForOnlineAccountViewModel.userFound.observe(viewLifecycleOwner, { userIsFound ->
            if (userIsFound == true) {
                showError(true)
                // The 409 code selects the already-registered card in showErrorCard, which shows
                // string resources, so this message text is not displayed.
                showErrorCard(true, GenericError("User already registered", "success", 409))
            } else if (userIsFound == false) {
                // Resets to null before navigating so coming back to this screen does not navigate
                // again; the null then runs the branch that clears errors.
                registerForOnlineAccountViewModel.userFound.postValue(null)
                activity?.let {
                    // Without an activity, navigation is skipped and userFound is already reset.
                    coordinator.showEmailRegistration(registerForOnlineAccountViewModel.accountNumber, registerForOnlineAccountViewModel.postcode, it)
                }
            } else if (userIsFound == null) {
                // Reset error messages.
                showError(false)
                showErrorCard(false)
            }
        })
    }

    /**
     * Tries to verify the user using inputed credentials.
     */
    private fun attemptVerifyUser() {
        activity?.let {
            // Hides the keyboard before validating so error messages and the loading state are not
            // covered.
            it.hideKeyboard()
        }
        if (validateInputs()) {
            // Perform a lookup request to check if this user has an account.
            registerForOnlineAccountViewModel.verifyUser()
        }
    }

    /**
     * Toggles whether an error should be shown or not, on the edit text and input layout.
     * @param show Whether to show the error or not.
     */
    private fun showError(show: Boolean) {
        // A single space is non-empty, so each layout enters its error state without a readable
        // message; the empty string clears it.
        accountTextInputLayout.error = if (show) " " else ""
        postcodeTextInputLayout.error = if (show) " " else ""
    }

    /**
     * Toggles whether the error messages should be show or not.
     * @param show Whether to show the error messages or not.
     */
    private fun showErrorCard(show: Boolean, error: SolmenixError? = null) {
        if (show && error != null) {
            when (error.code) {
                409 -> {
                    errorBoldTextView.text = getString(R.string.registration_error_already_registered)
                    errorTextView.text = getText(R.string.registration_error_already_registered_try)
                    errorUserCardView.visibility = View.VISIBLE
                }
                // If the account was not found.
                404 -> {
                    errorBoldTextView.text = getString(R.string.registration_error_not_found)
                    errorTextView.text = getText(R.string.registration_error_not_found_try)
                    errorUserCardView.visibility = View.VISIBLE
                }
                else -> {
                    // Codes other than 409 and 404 show no card: a NetworkError opens a dialog,
                    // any other error opens the registration problem screen.
                    when(error) {
                        is NetworkError -> {
                            activity?.let {
                                coordinator.showNetworkErrorDialog(it)
                            }
                        }
                        else -> {
                            activity?.let {
                                coordinator.showRegistrationProblem(it)
                            }
                        }
                    }
                }
            }

            // The handled error is cleared so the observer does not show it again when the view is
            // recreated; the null value is skipped by the observer's let block.
            registerForOnlineAccountViewModel.registrationError.postValue(null)
        } else {
            errorUserCardView.visibility = View.GONE
        }
    }

    private fun validateInputs(): Boolean {
        // The postcode is only checked for being non-empty.
        val postCodeValid = registerForOnlineAccountViewModel.postcode.isNotEmpty()
        if (!postCodeValid) {
            postcodeTextInputLayout.error = getString(R.string.invalid_postcode)
        }

        val accountNumberValid =
            registerForOnlineAccountViewModel.accountNumberIsValid.value ?: false
        if (!accountNumberValid) {
            accountTextInputLayout.error = getString(R.string.invalid_account_number)
        }

        // Both checks run before returning, so both fields get their message in one attempt.
        return postCodeValid && accountNumberValid
    }

    companion object {
        private const val Tag = "RegisterForOnlineAccountFragment"

        /**
         * Creates a new instance of the [RegisterForOnlineAccountFragment].
         * @return A new instance of [RegisterForOnlineAccountFragment].
         */
        fun newInstance(): RegisterForOnlineAccountFragment =
            RegisterForOnlineAccountFragment()

        /**
         * Gets the tag for this fragment.
         * @return The tag for this fragment.
         */
        fun getTag(): String {
            return Tag
        }
    }
}
