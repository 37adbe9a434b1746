/*
 * Holds the change-password form state, validates it and sends valid input to
 * UserRepository.changePassword, reporting the outcome through LiveData. Validation runs only in
 * changePassword; invalid input posts the whole error set instead of calling the repository. Each
 * field setter then removes the errors tied to that field, so a flagged error disappears as soon
 * as the user edits the relevant field, without waiting for the next submit.
 */
package com.solmenix.cxr.yourprofile.changepassword

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.data.repositories.user.UserRepository
import com.solmenix.cxr.network.model.SolmenixError

class ChangePasswordViewModel(
    private val userRepository: UserRepository
) : ViewModel() {
    enum class InvalidData {
        CURRENT_PASSWORD_EMPTY,
        NEW_PASSWORD_SHORT,
        NEW_PASSWORDS_DONT_MATCH
    }

    var currentPassword = ""
        set(value) {
            field = value

            removeInvalidDataError(InvalidData.CURRENT_PASSWORD_EMPTY)
        }

    var newPassword = ""
        set(value) {
            field = value

            removeInvalidDataError(InvalidData.NEW_PASSWORD_SHORT)
            removeInvalidDataError(InvalidData.NEW_PASSWORDS_DONT_MATCH)
        }

    var confirmNewPassword = ""
        set(value) {
            field = value

            removeInvalidDataError(InvalidData.NEW_PASSWORDS_DONT_MATCH)
        }

    var currentEmail = ""

    var invalidData = MutableLiveData<HashSet<InvalidData>>(HashSet())

    var isLoading = MutableLiveData(false)

    var updateError = MutableLiveData<SolmenixError>()

    var updateSuccess = MutableLiveData(false)

    /**
     * Collects every failing rule, not just the first. For example, current "" with new "abc" and
     * confirm "abcd" yields all three errors.
     */
    private fun validateForm(): HashSet<InvalidData> {
        val errors = HashSet<InvalidData>()
        if (currentPassword.isEmpty()) errors.add(InvalidData.CURRENT_PASSWORD_EMPTY)
        if (newPassword.length < 8) errors.add(InvalidData.NEW_PASSWORD_SHORT)
        if (newPassword != confirmNewPassword) errors.add(InvalidData.NEW_PASSWORDS_DONT_MATCH)

        return errors
    }

    fun changePassword() {
        val validationErrors = validateForm()
        if (validationErrors.isEmpty()) {
            isLoading.postValue(true)

            // Success and failure both post isLoading false. postValue means the callbacks can
            // report from any thread.
            userRepository.changePassword(
                currentPassword = currentPassword,
                newPassword = newPassword,
                success = {
                    updateSuccess.postValue(true)
                    isLoading.postValue(false)
                },
                failure = {
                    updateError.postValue(it)
                    isLoading.postValue(false)
                }
            )
        } else {
            // Replaces the previous set. Later setter edits remove entries from this same set in
            // place.
            invalidData.postValue(validationErrors)
        }
    }

    // Re-posts the set when an error was cleared or all fields are filled, so the submit button state refreshes
    private fun removeInvalidDataError(error: InvalidData) {
        // Mutates the set held by the LiveData directly, then re-posts that same instance so
        // observers see the change. A null value counts as nothing removed.
        val removed = invalidData.value?.remove(error) ?: false
        if (removed || hasData()) invalidData.postValue(invalidData.value)
    }

    fun canEnableSubmitButton(): Boolean {
        // Returns false when invalidData holds null, as well as when any error or empty field
        // remains.
        return hasData() && invalidData.value?.isEmpty() == true
    }

    private fun hasData(): Boolean {
        return currentPassword.isNotEmpty() && newPassword.isNotEmpty() && confirmNewPassword.isNotEmpty()
    }
}
