/*
 * Holds the login form's email and password, checks them and runs a login through the user
 * repository, publishing each outcome as LiveData for the screen to observe. Setting either field
 * removes its matching entry from invalidData, so an empty-field error clears once the user types.
 * login() posts invalidData when a field is empty. Otherwise it shows loading, sends the trimmed
 * email and the password to the repository, and maps the result to loginSuccess, loginError or the
 * not-migrated prompt, tracking analytics along the way.
 */
package com.solmenix.cxr.login.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.client.BrazeClient
import com.solmenix.cxr.data.repositories.user.UserRepository
import com.solmenix.cxr.network.model.AuthorisationError
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.InvalidEmailAddressError
import com.solmenix.cxr.network.model.MigrationCredentialsError
import com.solmenix.cxr.network.model.NotMigratedUserError
import com.solmenix.cxr.network.model.PasswordlessError
import com.solmenix.cxr.utils.SingleLiveEvent
import com.solmenix.cxr.utils.isValidEmail

class LoginViewModel(
    private val userRepository: UserRepository,
    private val analytics: AppAnalytics,
    private val brazeClient: BrazeClient,
    application: Application
) : AndroidViewModel(application) {

    enum class InvalidData {
        EMAIL_EMPTY,
        PASSWORD_EMPTY
    }

    var email: String = ""
        set(email) {
            field = email
            removeInvalidDataError(InvalidData.EMAIL_EMPTY)
        }

    var password: String = ""
        set(password) {
            field = password
            removeInvalidDataError(InvalidData.PASSWORD_EMPTY)
        }

    /**
     * Starts as an empty set rather than null, so removeInvalidDataError can change it in place
     * before any login attempt.
     */
    var invalidData: MutableLiveData<HashSet<InvalidData>> = MutableLiveData<HashSet<InvalidData>>(HashSet())
    var loginError: SingleLiveEvent<SolmenixError> = SingleLiveEvent<SolmenixError>()
    var loginSuccess: MutableLiveData<Boolean> = MutableLiveData<Boolean>(false)
    var showLoading: MutableLiveData<Boolean> = MutableLiveData<Boolean>(false)

    private fun validateForm() : HashSet<InvalidData> {

        val formValidation: HashSet<InvalidData> = hashSetOf()

        // Only zero length counts as empty, so an email of spaces passes here and is trimmed to
        // empty later.
        if (email.isNullOrEmpty()) {
            formValidation.add(InvalidData.EMAIL_EMPTY)
        }
        if (password.isNullOrEmpty()) {
            formValidation.add(InvalidData.PASSWORD_EMPTY)
        }
        return formValidation

    }

    fun login() {
        val formValidation = validateForm()
        if (formValidation.isEmpty()) {
            analytics.trackEvent(AnalyticsEvent.Login.LoginAttempt())
            showLoading.postValue(true)
            // Only the email is trimmed, so a trailing space does not fail the login; the password
            // is sent exactly as typed.
            val loginEmail = email.trim()
            userRepository.login(loginEmail, password, {
                analytics.trackEvent(AnalyticsEvent.Login.LoginSuccess())
                loginSuccess.postValue(true)
                showLoading.postValue(false)
            }, { error ->
                showLoading.postValue(false)
                // A not-migrated user gets the prompt instead, and loginError is never posted for
                // this case.
                if (error is NotMigratedUserError) {
                    requestNotMigratedUserPrompt()
                    analytics.trackEvent(AnalyticsEvent.Login.LoginError(), error)
                } else if(error is AuthorisationError || error is PasswordlessError) {
                    analytics.trackEvent(AnalyticsEvent.Login.LoginUnauthorised())
                    loginError.postValue(error)
                } else if(error is MigrationCredentialsError) {
                    analytics.trackEvent(AnalyticsEvent.Login.LoginUnauthorised())
                    // If isValidEmail rejects the trimmed email, InvalidEmailAddressError is
                    // reported in place of the credentials error.
                    if(loginEmail.isValidEmail())
                        loginError.postValue(error)
                    else
                        loginError.postValue(InvalidEmailAddressError())
                } else {
                    loginError.postValue(error)
                    analytics.trackEvent(AnalyticsEvent.Login.LoginError(), error)
                }
            })
        } else {
            invalidData.postValue(formValidation)
        }
    }

    private fun removeInvalidDataError(error: InvalidData) {
        // remove changes the observed set in place. Reposting that same set only when an entry was
        // removed notifies observers without firing on every keystroke.
        if (invalidData.value?.remove(error) == true) {
            invalidData.postValue(invalidData.value)
        }
    }

    private fun requestNotMigratedUserPrompt() {
        brazeClient.requestNotMigratedUserPrompt()
    }
}
