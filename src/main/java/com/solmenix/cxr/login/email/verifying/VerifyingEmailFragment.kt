/*
 * Shows a waiting screen while an email-verification deep link is checked, then passes the outcome
 * to the coordinator. newInstance stores the link as a serializable argument. onCreate reads it
 * back, derives the reason and puts the typed link into the view model. onViewCreated starts
 * verification and observes the error and success LiveData. Both handlers forward the activity,
 * the reason and, for registration links only, the email address and reset token.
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
import com.solmenix.cxr.business.model.VerifyChangeEmailDeepLink
import com.solmenix.cxr.business.model.VerifyEmailDeepLink
import com.solmenix.cxr.business.model.VerifyRegisterEmailDeepLink
import com.solmenix.cxr.utils.CustomFragmentNavigation
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class VerifyingEmailFragment : Fragment(), CustomFragmentNavigation {

    private val analytics: AppAnalytics by inject()

    private val coordinator: MainCoordinator by inject()

    /**
     * Koin scopes this to the fragment, so params and the view model's started flag survive view
     * recreation and configuration changes.
     */
    val verifyingEmailViewModel: VerifyingEmailViewModel by viewModel()

    companion object {
        private const val TAG = "VerifyingEmailFragment"
        val tag: String
            get() = TAG

        private const val ARG_PARAMS = "params"

        // This is the only place ARG_PARAMS is written, so onCreate expects a VerifyEmailDeepLink
        // subtype under that key.
        fun newInstance(params: VerifyEmailDeepLink): VerifyingEmailFragment {
            return VerifyingEmailFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_PARAMS, params)
                }
            }
        }

    }

    // Kept per instance. It is assigned in onCreate, before any observer reads it.
    private lateinit var reason: EmailVerificationReason

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val params = arguments?.getSerializable(ARG_PARAMS)

        // REGISTRATION comes back only for a VerifyRegisterEmailDeepLink; any other value, null
        // included, is treated as CHANGE.
        reason = verifyingEmailViewModel.reason(params)

        // The branch keys off the same reason, so the else cast is reached only for register
        // links.
        when (reason) {
            EmailVerificationReason.CHANGE -> verifyingEmailViewModel.params = params as VerifyChangeEmailDeepLink
            else -> verifyingEmailViewModel.params = params as VerifyRegisterEmailDeepLink
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs on every view creation, but the view model sends the single-use token only once.
        // The observers are added afterwards and still receive the value, because LiveData
        // delivers the latest value once viewLifecycleOwner is active.
        verifyingEmailViewModel.verify()

        observeViewModel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_verifying_email, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Sent on every resume, so returning to this screen logs it again.
        analytics.trackScreen(Screen.VERIFYING_EMAIL, activity)
    }

    private fun observeViewModel() {
        // A change link has no email address, so the coordinator receives an empty string in that
        // case.
        verifyingEmailViewModel.verificationError.observe(viewLifecycleOwner) {
            activity?.run {
                coordinator.onEmailVerificationFailed(
                    this,
                    (verifyingEmailViewModel.params as? VerifyRegisterEmailDeepLink)?.emailAddress ?: "",
                    reason,
                    it
                )
            }
        }

        // The LiveData starts as false and delivers that first value to new observers, so only a
        // posted true leads to navigation.
        verifyingEmailViewModel.verificationSuccessful.observe(viewLifecycleOwner) { success ->
            if (success) {
                activity?.run {
                    // uuid comes from the common link type; resetToken and email are filled only
                    // for register links and are null for change links.
                    coordinator.onEmailVerified(
                        this,
                        verifyingEmailViewModel.params.uuid,
                        reason,
                        (verifyingEmailViewModel.params as? VerifyRegisterEmailDeepLink)?.resetToken,
                        if (verifyingEmailViewModel.params is VerifyRegisterEmailDeepLink) (verifyingEmailViewModel.params as VerifyRegisterEmailDeepLink).emailAddress else null
                    )
                }
            }
        }
    }

    override fun shouldNavigateTo(): Boolean {
        return false
    }
}
