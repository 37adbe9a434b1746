/*
 * Collects an email address to register an online account for the account number and postcode
 * passed in as arguments. onViewCreated copies those arguments into the view model, then wires up
 * the keyboard action, the continue button and a text watcher, and observes three view-model
 * values. Typing updates viewModel.email and clears any error. Submitting either shows an inline
 * error for an empty email or asks the view model to register. The view model's results drive
 * navigation on success, the button's loading state, and an error card or dialog chosen by the
 * kind of error.
 */
package com.solmenix.cxr.login.registration

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.analytics.Screen
import com.solmenix.cxr.common.hideKeyboard
import com.solmenix.cxr.login.LoginCoordinator
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.NetworkError
import com.solmenix.cxr.network.model.ValidationError
import com.solmenix.cxr.utils.CustomFragmentNavigation
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.NewInstanceFragmentException
import com.solmenix.cxr.utils.customSoftKeyboardAction
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class RegisterForOnlineAccountEmailFragment : Fragment(), CustomFragmentNavigation {

    companion object {
        private const val ARG_ACCOUNT_NUMBER = "accountNumber"
        private const val ARG_POSTCODE = "postcode"

        private val TAG = "RegisterForOnlineAccountEmailFragment"

        val tag: String
            get() = TAG

        /**
         * Use this factory rather than the constructor: onViewCreated throws
         * NewInstanceFragmentException if either argument is missing, so a fragment built without
         * it fails once its view is created.
         */
        fun newInstance(accountNumber: String, postcode: String): RegisterForOnlineAccountEmailFragment {
            val fragment = RegisterForOnlineAccountEmailFragment()
            val args = Bundle()
            args.putString(ARG_ACCOUNT_NUMBER, accountNumber)
            args.putString(ARG_POSTCODE, postcode)
            fragment.arguments = args
            return fragment
        }
    }

    private val viewModel: RegisterForOnlineAccountEmailViewModel by viewModel()
    private val coordinator: LoginCoordinator by inject()
    private val analytics: AppAnalytics by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both values must be set on the view model before any listener can call
        // registerOnlineAccount. A missing argument makes the elvis branch throw.
        arguments?.getString(ARG_ACCOUNT_NUMBER)?.let {
            viewModel.accountNumber = it
        } ?: throw NewInstanceFragmentException()

        arguments?.getString(ARG_POSTCODE)?.let {
            viewModel.postcode = it
        } ?: throw NewInstanceFragmentException()

        addViewListeners()
        observeViewModel()
    }

    override fun onResume() {
        super.onResume()
        analytics.trackScreen(Screen.REGISTER_FOR_ONLINE_ACCOUNT, activity)
    }

    private fun addViewListeners() {
        requireView().findViewById<TextInputEditText>(R.id.emailRegisterEditText).apply {
            customSoftKeyboardAction {
                attemptEmailRegister()
            }
        }

        requireView().findViewById<SolmenixButton>(R.id.emailRegisterContinueButton).apply {
            setOnClickListener {
                attemptEmailRegister()
            }
        }

        // The same edit text is looked up a second time. Each change copies the text into
        // viewModel.email, using an empty string for null, and hides both the inline error and the
        // error card, so an old error goes away once the user edits.
        requireView().findViewById<TextInputEditText>(R.id.emailRegisterEditText).apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    // do nothing
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    viewModel.email = s?.toString() ?: ""
                    showErrorCard(false)
                    showError(false)
                }

                override fun afterTextChanged(s: Editable?) {
                    // do nothing
                }
            })
        }
    }

    private fun observeViewModel() {
        // Only a true value navigates, and it passes the email held by the view model at that
        // moment. Nothing happens if the fragment has no activity.
        viewModel.registrationDone.observe(viewLifecycleOwner, Observer {
            if (it) {
                activity?.let { activity ->
                    coordinator.registrationEmailRequested(viewModel.email, activity)
                }
            }
        })

        // Null counts the same as false, so the button leaves its loading state unless the value
        // is exactly true.
        viewModel.showLoading.observe(viewLifecycleOwner, Observer { loading ->
            if (loading == true) {
                requireView().findViewById<SolmenixButton>(R.id.emailRegisterContinueButton).apply {
                    showLoading()
                }
            } else {
                requireView().findViewById<SolmenixButton>(R.id.emailRegisterContinueButton).apply {
                    hideLoading()
                }
            }
        })

        viewModel.registrationError.observe(viewLifecycleOwner, Observer {
            showErrorCard(true, it)
        })
    }

    /**
     * The check only looks for an empty string, so an email of only spaces still reaches
     * registerOnlineAccount.
     */
    private fun attemptEmailRegister() {
        activity?.hideKeyboard()
        if (viewModel.email.isNotEmpty()) {
            viewModel.registerOnlineAccount()
        } else {
            showError(true, getString(R.string.please_enter_your_email))
        }
    }

    /**
     * The default message is a single space, which the 400 branch of showErrorCard uses to mark
     * the field in error without adding text.
     */
    private fun showError(show: Boolean, message: String = " ") {
        requireView().findViewById<TextInputLayout>(R.id.emailTextInputLayout).apply {
            error = if (show) message else ""
        }
    }

    /**
     * The checks run in order, so code 400 wins over the type checks. For example, a NetworkError
     * with code 400 shows the email-in-use card, not the network dialog. A call with show false or
     * a null error hides the card, and the text watcher relies on this.
     */
    private fun showErrorCard(show: Boolean, error: SolmenixError? = null) {
        if (show && error != null) {
            if (error.code == 400) {
                requireView().findViewById<TextView>(R.id.errorBoldTextView).apply {
                    text = getString(R.string.registration_email_in_use)
                }
                requireView().findViewById<TextView>(R.id.errorTextView).apply {
                    text = getText(R.string.registration_email_in_use_try)
                }
                requireView().findViewById<CardView>(R.id.errorUserCardView).apply {
                    visibility = View.VISIBLE
                }
                showError(true)
            } else if (error is NetworkError) {
                activity?.let { coordinator.showNetworkErrorDialog(it) }
            } else if (error is ValidationError) {
                showError(true, getString(R.string.please_enter_your_email))
            } else {
                activity?.let { coordinator.showRegistrationProblem(it) }
            }
        } else {
            requireView().findViewById<CardView>(R.id.errorUserCardView).apply {
                visibility = View.GONE
            }
        }
    }

    /**
     * This is false on every path, whatever the screen's state.
     */
    override fun shouldNavigateTo(): Boolean = false
}
