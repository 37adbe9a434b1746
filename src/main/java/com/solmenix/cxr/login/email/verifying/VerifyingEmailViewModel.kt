/*
 * Runs a single email verification for a deep link and reports the result through two LiveData
 * fields. params must be set before verify is called, and the started flag turns every later call
 * into a no-op. A link with a uuid and token goes to the repository, whose callbacks log analytics
 * and post the result. Any other link fails locally with an invalid-link error, and the server is
 * not contacted.
 */
package com.solmenix.cxr.login.email.verifying

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.model.VerifyEmailDeepLink
import com.solmenix.cxr.business.model.VerifyRegisterEmailDeepLink
import com.solmenix.cxr.data.repositories.user.UserRepository
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.GenericError
import java.io.Serializable

class VerifyingEmailViewModel(
    private val userRepository: UserRepository,
    private val analytics: AppAnalytics
) : ViewModel() {

    lateinit var params: VerifyEmailDeepLink

    var verificationError = MutableLiveData<SolmenixError>()
    var verificationSuccessful = MutableLiveData(false)

    /**
     * Never reset, even after a failure, so a retry needs a fresh view model.
     */
    private var started = false

    fun verify() {
        if (started) return
        started = true
        params.run {
            // Both parts must be non-empty; for example, a link with a uuid but an empty token
            // takes the else branch.
            if (uuid.isNotEmpty() && emailToken.isNotEmpty()) {
                userRepository.verifyEmail(
                    uuid,
                    emailToken,
                    {
                        analytics.trackEvent(AnalyticsEvent.Registration.VerifyEmailSuccess())
                        // postValue lets the repository callbacks run on any thread; observers
                        // receive the value on the main thread.
                        verificationSuccessful.postValue(true)
                    }
                ) { error ->
                    analytics.trackEvent(AnalyticsEvent.Registration.VerifyEmailFailure(), error)
                    verificationError.postValue(error)
                }
            } else {
                // Posted on the same LiveData as server errors, so the fragment handles both cases
                // the same way.
                val error = GenericError("invalid link", InvalidLinkStatus, 0)
                analytics.trackEvent(AnalyticsEvent.Registration.VerifyEmailFailure(), error)

                verificationError.postValue(error)
            }
        }
    }

    fun reason(params: Serializable?): EmailVerificationReason {
        return if (params is VerifyRegisterEmailDeepLink)
            EmailVerificationReason.REGISTRATION
        else
            EmailVerificationReason.CHANGE
    }

    companion object {
        val InvalidLinkStatus = "invalid_link"
    }
}
