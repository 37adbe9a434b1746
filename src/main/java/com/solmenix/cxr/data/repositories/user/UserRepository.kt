/*
 * Declares the account operations the app relies on: synchronous checks of login state, the user
 * ID and tokens, plus logout. It also has callback-based calls for sign-in, registration,
 * credential and contact changes, password recovery and email verification.
 */
package com.solmenix.cxr.data.repositories.user

import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.PhoneNumbers

interface UserRepository {

    fun isLoggedIn(): Boolean
    fun getUserId(): String?
    fun hasLoginTokens(): Boolean
    fun logout()

    fun login(
        username: String,
        password: String,
        success: () -> Unit,
        failure: (error: SolmenixError) -> Unit
    )

    fun registerOnlineAccount(
        email: String,
        accountNumber: String,
        postcode: String,
        success: () -> Unit,
        failure: (error: SolmenixError) -> Unit
    )

    fun changeEmail(
        newEmail: String,
        password: String,
        success: () -> Unit,
        failure: (error: SolmenixError) -> Unit
    )

    fun changePassword(
        currentPassword: String,
        newPassword: String,
        success: () -> Unit,
        failure: (error: SolmenixError) -> Unit
    )

    fun changeContactNumber(
        newPhoneNumbers: PhoneNumbers,
        success: () -> Unit,
        failure: (error: SolmenixError) -> Unit
    )

    fun forgottenPassword(
        email: String,
        success: () -> Unit,
        failure: (error: SolmenixError) -> Unit
    )

    /**
     * Unlike most calls here, success carries a result: whether a user matches the given account
     * number and postcode.
     */
    fun verifyUserExists(
        accountNumber: String,
        postcode: String,
        success: (exists: Boolean) -> Unit,
        failure: (error: SolmenixError) -> Unit
    )

    /**
     * Takes a user ID and a token along with the new password, and its success callback is given a
     * user ID.
     */
    fun resetPassword(
        userId: String,
        password: String,
        token: String,
        success: (userId: String) -> Unit,
        failure: (error: SolmenixError) -> Unit
    )

    /**
     * Takes a user ID and an email token, and reports only success or failure.
     */
    fun verifyEmail(
        userId: String,
        emailToken: String,
        success: () -> Unit,
        failure: (error: SolmenixError) -> Unit
    )
}
