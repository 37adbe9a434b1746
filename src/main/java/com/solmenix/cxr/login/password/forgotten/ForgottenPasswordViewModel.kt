/*
 * Holds the forgotten-password form state and runs the reset request. Each assignment to email
 * revalidates the form and posts formIsValid. requestPasswordResetEmail logs analytics, shows
 * loading and calls UserRepository.forgottenPassword with callbacks. The success callback clears
 * loading and raises emailRequested, while the failure callback posts the error. All updates use
 * postValue, so the callbacks can run on any thread.
 */
package com.solmenix.cxr.login.password.forgotten

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.data.repositories.user.UserRepository
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.utils.SingleLiveEvent

class ForgottenPasswordViewModel(
    private val userRepository: UserRepository,
    private val analytics: AppAnalytics
) : ViewModel() {

    /**
     * The setter runs on every assignment, including one with the same value, so validation is
     * posted each time.
     */
    var email = ""
        set(value) {
            field = value
            validateForm()
        }

    var formIsValid = MutableLiveData(false)
    var showLoading = MutableLiveData(false)
    var error: MutableLiveData<SolmenixError> = SingleLiveEvent()
    var emailRequested = SingleLiveEvent<Boolean>()

    fun requestPasswordResetEmail() {
        analytics.trackEvent(AnalyticsEvent.ForgotPassword.SubmitEmail(email))
        // Loading is turned on before the repository call so the button spinner shows while the
        // request is pending.
        showLoading.postValue(true)
        userRepository.forgottenPassword(
            email = email,
            success = {
                analytics.trackEvent(AnalyticsEvent.ForgotPassword.SubmitEmailSuccess(email))
                showLoading.postValue(false)
                emailRequested.postValue(true)
            },
            failure = {
                analytics.trackEvent(AnalyticsEvent.ForgotPassword.SubmitEmailError(email))
                error.postValue(it)
                showLoading.postValue(false)
            }
        )
    }

    private fun validateForm() {
        // Only emptiness is checked, so a value such as " " counts as valid.
        val isValid = email.isNotEmpty()
        formIsValid.postValue(isValid)
    }
}
