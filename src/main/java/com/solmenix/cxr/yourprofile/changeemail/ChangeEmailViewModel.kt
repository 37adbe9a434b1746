/*
 * Backs a change-email form: it holds the typed password and new email, validates them, and asks
 * the user repository to change the email or to send a forgotten-password request. Results reach
 * observers through LiveData fields for loading, success, errors and a set of validation failures.
 * Editing either input drops that input's own failure.
 */
package com.solmenix.cxr.yourprofile.changeemail

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.data.repositories.user.UserRepository
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.utils.SingleLiveEvent
import com.solmenix.cxr.utils.isValidEmail

class ChangeEmailViewModel(private val userRepository: UserRepository) : ViewModel() {
    var invalidData: MutableLiveData<HashSet<InvalidData>> = MutableLiveData(HashSet())
    var isLoading = MutableLiveData(false)
    var updateError: MutableLiveData<SolmenixError> = MutableLiveData()
    var updateSuccess = MutableLiveData(false)
    var forgotPasswordSuccess = SingleLiveEvent<Boolean>()
    var forgotPasswordError: MutableLiveData<SolmenixError> = MutableLiveData()

    var currentEmail: String = ""

    var password: String = ""
        set(value) {
            field = value
            removeInvalidDataError(InvalidData.PASSWORD_EMPTY)
        }

    var newEmail: String = ""
        set(value) {
            field = value
            removeInvalidDataError(InvalidData.NEW_EMAIL_INVALID)
        }

    /**
     * Both inputs must be non-empty and no failure recorded; a null failure set also disables
     * submit.
     */
    fun canEnableSubmitButton(): Boolean = hasData() && invalidData.value?.isEmpty() == true

    fun changeEmail() {
        val invalidData = validateForm()
        if (invalidData.isEmpty()) {
            isLoading.postValue(true)
            userRepository.changeEmail(newEmail, password, {
                updateSuccess.postValue(true)
                isLoading.postValue(false)
            }, { error ->
                updateError.postValue(error)
                isLoading.postValue(false)
            })
        } else {
            // Here `this.invalidData` is the LiveData field, since the local set shadows its name.
            this.invalidData.postValue(invalidData)
        }
    }

    private fun validateForm(): HashSet<InvalidData> {
        val invalidData = HashSet<InvalidData>()
        if (password.isEmpty()) {
            invalidData.add(InvalidData.PASSWORD_EMPTY)
        }
        if (!newEmail.isValidEmail()) {
            invalidData.add(InvalidData.NEW_EMAIL_INVALID)
        }
        return invalidData
    }

    private fun removeInvalidDataError(vararg errors: InvalidData) {
        // This mutates the set held by the LiveData in place; `removed` is true only if a listed
        // failure was present.
        val removed = invalidData.value?.removeAll(errors) ?: false
        // Posting even when nothing was removed, once both inputs are filled, notifies observers
        // so they can re-check `canEnableSubmitButton` while the user types.
        if (removed || hasData()) {
            invalidData.postValue(invalidData.value)
        }
    }

    private fun hasData() = newEmail.isNotEmpty() && password.isNotEmpty()

    fun resetPassword() {
        // The request uses `currentEmail`, not `newEmail`, and changes no loading state.
        userRepository.forgottenPassword(currentEmail, {
            forgotPasswordSuccess.postValue(true)
        }, {
            forgotPasswordError.postValue(it)
        })
    }

    enum class InvalidData {
        NEW_EMAIL_INVALID, PASSWORD_EMPTY
    }
}
