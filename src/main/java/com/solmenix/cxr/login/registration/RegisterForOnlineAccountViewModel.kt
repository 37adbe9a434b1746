/*
 * Backs a registration screen by checking input as it is set, verifying account details with the
 * user repository and submitting the email. The email and account number setters re-check their
 * rules on every assignment and publish the result through LiveData. verifyUser and register each
 * set showLoading before the repository call and clear it in both callbacks, sending any failure
 * to registrationError. Analytics are recorded for each verification submit and its outcome.
 */
package com.solmenix.cxr.login.registration

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.data.repositories.user.UserRepository
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.GenericError
import com.solmenix.cxr.utils.isValidEmail

class RegisterForOnlineAccountViewModel(
    private val userRepository: UserRepository,
    private val analytics: AppAnalytics
): ViewModel() {

    var email = ""
        set(value) {
            field = value
            // Runs on every assignment, so formIsValid always reflects the latest email.
            validateForm()
        }

    var accountNumber = ""
        set(value) {
            field = value
            // The check is on length only, so "12345678" passes and "1234567" fails.
            validateAccountNumber()
        }

    /**
     * Postcode has no validation and is only read by verifyUser.
     */
    var postcode = ""

    var formIsValid = MutableLiveData(false)

    var accountNumberIsValid = MutableLiveData(false)

    /**
     * Stays null until a verification succeeds, so observers can tell "not checked yet" apart from
     * a false result.
     */
    var userFound = MutableLiveData<Boolean?>(null)

    var registrationError = MutableLiveData<SolmenixError>()

    var registrationRequested = MutableLiveData(false)

    var showLoading = MutableLiveData(false)

    fun register() {
        showLoading.postValue(true)
        // The email setter does not block this call, so it runs even when formIsValid is false.
        userRepository.forgottenPassword(email, {
            registrationRequested.postValue(true)
            showLoading.postValue(false)
        }, {
            showLoading.postValue(false)
            registrationError.postValue(it)
        })
    }

    fun verifyUser() {
        // Tracked before the request, so every attempt is counted even if it fails.
        analytics.trackEvent(AnalyticsEvent.Registration.AccountDetailsSubmit(accountNumber = accountNumber, postcode = postcode))
        showLoading.postValue(true)
        userRepository.verifyUserExists(accountNumber = accountNumber, postcode = postcode, success = {
            analyticsSubmitSuccess(it)
            userFound.postValue(it)
            showLoading.postValue(false)
        }, failure = {
            analyticsSubmitFailure(it)
            showLoading.postValue(false)
            registrationError.postValue(it)
        })
    }

    private fun validateForm() {
        formIsValid.postValue(email.isValidEmail())
    }

    private fun validateAccountNumber() {
        accountNumberIsValid.postValue(accountNumber.length == 9 || accountNumber.length == 8)
    }

    private fun analyticsSubmitSuccess(response: Boolean) {
        // A true result is logged as invalid details with a generic error, and only false counts
        // as success.
        if (response) {
            analytics.trackEvent(
                AnalyticsEvent.Registration.AccountDetailsInvalid(),
                GenericError("Account already has an email registered")
            )
        } else {
            analytics.trackEvent(AnalyticsEvent.Registration.AccountDetailsSuccess())
        }
    }

    private fun analyticsSubmitFailure(error: SolmenixError) {
        // A 404 is treated as invalid details, and any other code as a general error.
        if (error.code == 404) {
            analytics.trackEvent(AnalyticsEvent.Registration.AccountDetailsInvalid(), error)
        } else {
            analytics.trackEvent(AnalyticsEvent.Registration.AccountDetailsError(), error)
        }
    }
}
