/*
 * Drives the email step of online account registration. Setting email republishes formIsValid each
 * time. accountNumber and postcode are sent as they stand, so they must be set before
 * registerOnlineAccount. On submit, the trimmed email is checked again and loading is shown. The
 * repository's success or failure callback then clears loading, posts either registrationDone or
 * the error, and logs an analytics event for that outcome.
 */
package com.solmenix.cxr.login.registration

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.data.repositories.user.UserRepository
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.ValidationError
import com.solmenix.cxr.utils.isValidEmail

class RegisterForOnlineAccountEmailViewModel(
    private val userRepository: UserRepository,
    private val analytics: AppAnalytics,
) : ViewModel() {
    var accountNumber = ""
    var postcode = ""

    // Re-validates the form on every change
    var email = ""
        set(value) {
            field = value
            validateForm()
        }
    /**
     * All updates use postValue, so they reach observers later on the main thread and may be
     * coalesced.
     */
    var formIsValid: MutableLiveData<Boolean> = MutableLiveData(false)
    var registrationError: MutableLiveData<SolmenixError> = MutableLiveData()
    var showLoading: MutableLiveData<Boolean> = MutableLiveData(false)
    var registrationDone: MutableLiveData<Boolean> = MutableLiveData(false)

    fun registerOnlineAccount() {
        // Submitting does not consult formIsValid, so the email is checked again here; an invalid
        // one posts a ValidationError and skips the request.
        if (email.trim().isValidEmail()) {
            // The event carries the untrimmed email, unlike the request.
            analytics.trackEvent(AnalyticsEvent.Registration.EmailRegisterSubmit(email))
            showLoading.postValue(true)
            userRepository.registerOnlineAccount(
                email.trim(),
                accountNumber,
                postcode,
                {
                    analytics.trackEvent(AnalyticsEvent.Registration.EmailRegisterSuccess())
                    showLoading.postValue(false)
                    registrationDone.postValue(true)
                },
                {
                    analytics.trackEvent(AnalyticsEvent.Registration.EmailRegisterFailure(), it)
                    showLoading.postValue(false)
                    registrationError.postValue(it)
                },
            )
        } else {
            registrationError.postValue(ValidationError())
        }
    }

    private fun validateForm() {
        formIsValid.postValue(email.trim().isValidEmail())
    }
}
