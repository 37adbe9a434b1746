/*
 * Backs a password entry screen whose CREATE or RESET actionType decides which analytics events
 * are sent. Each assignment to password or confirmPassword revalidates the form and posts
 * formIsValid. resetPassword calls UserRepository with uuid, resetToken and the new password only
 * when that value is true. The result arrives as passwordResponse or passwordError, and
 * showLoading covers the time the request is running.
 */
package com.solmenix.cxr.login.password

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.data.repositories.user.UserRepository
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.utils.SingleLiveEvent

class PasswordViewModel(
    private val userRepository: UserRepository,
    private val analytics: AppAnalytics
) : ViewModel() {

    var actionType: PasswordActionType = PasswordActionType.CREATE
    var uuid: String = ""
    var resetToken: String = ""

    var password: String = ""
        set(value) {
            field = value
            validateForm()
        }

    var confirmPassword: String = ""
        set(value) {
            field = value
            validateForm()
        }

    var showLoading = MutableLiveData<Boolean>(null)
    var formIsValid = MutableLiveData<Boolean>(false)

    var passwordError: MutableLiveData<SolmenixError> = SingleLiveEvent()
    var passwordResponse = MutableLiveData<String>(null)

    /**
     * The form is valid when the password has at least 8 characters and matches confirmPassword
     * exactly. "abcdefgh" entered twice passes, "abcdefg" twice fails on length, and "abcdefgh"
     * against "abcdefgH" fails on the match.
     */
    private fun validateForm() {
        var isValid = (!password.isNullOrEmpty()
                && password.length >= 8
                && password == confirmPassword)
        formIsValid.postValue(isValid)
    }

    fun resetPassword() {
        // The submit event is logged before the validity check, so every tap is counted even when
        // no request is sent.
        logSubmitPassword()
        if (formIsValid.value == true) {
            showLoading.postValue(true)
            userRepository.resetPassword(
                uuid,
                password,
                resetToken,
                {
                    logSubmitPasswordSuccess()
                    showLoading.postValue(false)
                    passwordResponse.postValue(it)
                }, {
                    logSubmitPasswordError()
                    passwordError.postValue(it)
                    showLoading.postValue(false)
                })
        }
    }

    private fun logSubmitPassword() {
        // Any actionType other than RESET or CREATE logs nothing, here and in the two methods
        // below.
        if (actionType == PasswordActionType.RESET) {
            analytics.trackEvent(AnalyticsEvent.ForgotPassword.SubmitPassword())
        } else if (actionType == PasswordActionType.CREATE) {
            analytics.trackEvent(AnalyticsEvent.Registration.CreatePasswordSubmit())
        }
    }

    private fun logSubmitPasswordSuccess() {
        if (actionType == PasswordActionType.RESET) {
            analytics.trackEvent(AnalyticsEvent.ForgotPassword.SubmitPasswordSuccess())
        } else if (actionType == PasswordActionType.CREATE) {
            analytics.trackEvent(AnalyticsEvent.Registration.CreatePasswordSuccess())
        }
    }

    private fun logSubmitPasswordError() {
        if (actionType == PasswordActionType.RESET) {
            analytics.trackEvent(AnalyticsEvent.ForgotPassword.SubmitPasswordError())
        } else if (actionType == PasswordActionType.CREATE) {
            analytics.trackEvent(AnalyticsEvent.Registration.CreatePasswordFailure())
        }
    }
}
