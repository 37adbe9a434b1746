/*
 * Shows the outcome of a failed email-verification link and offers the next step. onCreate reads
 * the arguments set by newInstance and passes the address to the shared registration view model.
 * onViewCreated then fills the text, wires the button and subscribes to the view model. For
 * REGISTRATION the button re-runs registration, and the observers either hand success to the main
 * coordinator or show a failure dialog. For CHANGE the button simply goes back.
 */
package com.solmenix.cxr.login.email.verifying

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.analytics.Screen
import com.solmenix.cxr.login.LoginCoordinator
import com.solmenix.cxr.login.registration.RegisterForOnlineAccountViewModel
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.utils.CustomFragmentNavigation
import com.solmenix.cxr.utils.NewInstanceFragmentException

import kotlinx.android.synthetic.main.fragment_verifying_email_failed.*

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class VerifyingEmailFailedFragment : Fragment(), CustomFragmentNavigation {
    companion object {
        /**
         * These are the Bundle keys; newInstance writes each value under the same key that
         * onCreate reads it back with.
         */
        private const val ArgEmailAddress = "emailaddress"
        private const val ArgReason = "reason"
        private const val ArgError = "error"
        val Tag: String = VerifyingEmailFailedFragment::class.java.simpleName

        /**
         * Values go in the arguments Bundle so they survive fragment recreation; SolmenixError
         * must therefore be Serializable.
         */
        fun newInstance(
            emailAddress: String,
            reason: EmailVerificationReason,
            error: SolmenixError
        ): VerifyingEmailFailedFragment {
            val fragment = VerifyingEmailFailedFragment()
            val args = Bundle()
            args.putSerializable(ArgEmailAddress, emailAddress)
            args.putSerializable(ArgReason, reason)
            args.putSerializable(ArgError, error)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set only in onCreate from the arguments; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var emailAddress: String
    private lateinit var reason: EmailVerificationReason
    private lateinit var error: SolmenixError

    private val analytics: AppAnalytics by inject()
    private val coordinator: MainCoordinator by inject()
    private val loginCoordinator: LoginCoordinator by inject()
    val registrationViewModel: RegisterForOnlineAccountViewModel by viewModel()

    override fun shouldNavigateTo(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each missing or wrongly typed argument throws NewInstanceFragmentException, so the
        // fragment must be built through newInstance.
        emailAddress = arguments?.getSerializable(ArgEmailAddress) as? String ?: throw NewInstanceFragmentException()
        reason = arguments?.getSerializable(ArgReason) as? EmailVerificationReason ?: throw NewInstanceFragmentException()
        error = arguments?.getSerializable(ArgError) as? SolmenixError ?: throw NewInstanceFragmentException()
        // Seeds the view model so that a retry through register() uses this address.
        registrationViewModel.email = emailAddress
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_verifying_email_failed, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setCopy()
        addViewListeners()
        addObservers()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen is tracked again.
        analytics.trackScreen(Screen.VERIFYING_EMAIL_FAILED, activity)
    }

    private fun setCopy() {
        // Any status other than InvalidLinkStatus falls back to the expired-link wording.
        titleTextView.text = if (error.status == VerifyingEmailViewModel.InvalidLinkStatus) {
            getString(R.string.sorry_link_invalid)
        } else {
            getString(R.string.sorry_link_expired)
        }

        // The reason decides both the button label and the instruction, matching what the click
        // listener does for that reason.
        when (reason) {
            EmailVerificationReason.REGISTRATION -> {
                continueButton.setText(getString(R.string.retry))
                instructionalTextView.text = getString(R.string.tap_below_and_try_again)
            }
            EmailVerificationReason.CHANGE -> {
                continueButton.setText(getString(R.string.ok))
                instructionalTextView.text = getString(R.string.change_email_try_again)
            }
        }
    }

    private fun addViewListeners() {
        continueButton.setOnClickListener {
            when (reason) {
                EmailVerificationReason.REGISTRATION -> {
                    // The result arrives through the observers in addObservers rather than here.
                    registrationViewModel.register()
                }
                EmailVerificationReason.CHANGE -> {
                    activity?.onBackPressed()
                }
            }
        }
    }

    private fun addObservers() {
        // Observers are bound to viewLifecycleOwner, so they are dropped when the view is
        // destroyed and are not doubled when it is recreated.
        registrationViewModel.registrationRequested.observe(viewLifecycleOwner, {
            // Only a true value triggers navigation; activity may be null once the fragment is
            // detached, and the coordinator call is then skipped.
            if (it) {
                activity?.let { coordinator.onEmailVerificationFailedAction(it, emailAddress, reason) }
            }
        })
        registrationViewModel.registrationError.observe(viewLifecycleOwner, {
            activity?.let { coordinator.showRegistrationFailedDialog(it) }
        })
        registrationViewModel.showLoading.observe(viewLifecycleOwner, {
            if (it) {
                continueButton.showLoading()
            } else {
                continueButton.hideLoading()
            }
            // Re-applies the title, button label and instruction after every loading change.
            setCopy()
        })
    }
}
