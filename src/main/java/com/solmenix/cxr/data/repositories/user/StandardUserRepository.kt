/*
 * Runs the account operations of the app (login, logout, password reset and changes, email and
 * phone updates, registration and account lookup) by sending map bodies through
 * NetworkManager.enqueue and turning each reply into a success or failure callback. Session state
 * lives in UserPreferences: login writes the tokens and ids there, logout clears them, and the
 * change operations read the stored ids, so calling them before login yields NOT_SIGNED_IN_ERROR.
 * When login fails with an AuthorisationError, a coroutine queries the legacy authentication API
 * to report a more specific error.
 */
package com.solmenix.cxr.data.repositories.user

import com.solmenix.cxr.business.client.ExternalClients
import com.solmenix.cxr.data.repositories.RepositoryError
import com.solmenix.cxr.data.storage.UserPreferences
import com.solmenix.cxr.login.LoginResponseProcessor
import com.solmenix.cxr.network.NetworkManager
import com.solmenix.cxr.network.model.AuthorisationError
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.SolmenixErrorException
import com.solmenix.cxr.network.model.GenericError
import com.solmenix.cxr.network.model.LegacyTokenResponse
import com.solmenix.cxr.network.model.MigrationCredentialsError
import com.solmenix.cxr.network.model.NetworkError
import com.solmenix.cxr.network.model.NotMigratedUserError
import com.solmenix.cxr.network.model.PhoneNumbers
import com.solmenix.cxr.network.retrofit.SolmenixAPI
import com.solmenix.cxr.network.retrofit.LegacyAuthenticationAPI
import com.solmenix.cxr.utils.JsonParser
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StandardUserRepository(
    private val solmenixAPI: SolmenixAPI,
    private val legacyAuthenticationAPI: LegacyAuthenticationAPI,
    private val networkManager: NetworkManager,
    private val userPreferences: UserPreferences,
    private val externalClients: ExternalClients
) : UserRepository {

    /**
     * Builds a fresh GenericError on each call with status "bad_response" and code 0; that status
     * string is the same one migrationStatus treats as "not migrated".
     */
    private fun badAuthError(): GenericError = GenericError("bad response from auth service", "bad_response", 0)

    /**
     * Both conditions must hold, so hasLoginTokens can be true while this is false whenever no
     * current active account is set.
     */
    override fun isLoggedIn() = userPreferences.hasAccessTokens() && userPreferences.getCurrentActiveAccount() != null

    override fun hasLoginTokens() = userPreferences.hasAccessTokens()

    override fun login(
        username: String,
        password: String,
        success: () -> Unit,
        failure: (SolmenixError) -> Unit
    ) {

        val body = mapOf(
            "username" to username,
            "password" to password
        )

        // A reply without data fails with BAD_DATA_ERROR; a reply with data still fails with
        // badAuthError unless the processor accepts it and yields both a user id and a customer
        // id.
        networkManager.enqueue(solmenixAPI.login(body), {
            it.data?.let { data ->
                val processor = LoginResponseProcessor(data)
                val userId = processor.getUserId()
                val customerId = processor.getCustomerId()
                if (processor.isValid() && userId != null && customerId != null) {
                    // Tokens and ids are stored before success() runs, so code reacting to success
                    // can already read them through getUserId or the preferences.
                    userPreferences.setAccessTokens(data.access, data.refresh)
                    userPreferences.setUserId(userId)
                    userPreferences.setCustomerId(customerId)
                    externalClients.setCustomerId(customerId)
                    success()
                } else {
                    failure(badAuthError())
                }
            } ?: failure(RepositoryError.BAD_DATA_ERROR)
        }, { error ->
            if (error is AuthorisationError) {
                // Check the legacy auth service to tell a not-yet-migrated user from wrong credentials
                val tokenErrorHandler = CoroutineExceptionHandler { _, exception -> (exception as? SolmenixErrorException)?.error?.let(failure) }
                // The legacy lookup runs on the IO dispatcher, so failure may be called on a
                // background thread here. The handler passes an exception on to failure only when
                // it is a SolmenixErrorException, which is what legacyAuthToken and
                // migrationStatus throw.
                CoroutineScope(Dispatchers.IO).launch(tokenErrorHandler) {
                    val apiToken = legacyAuthToken(username, password).accessToken
                    val migrationStatus = migrationStatus(apiToken)
                    // A positive migration status means the account exists in the new service, so
                    // the rejected login is reported as a credentials problem; otherwise the user
                    // is reported as not yet migrated.
                    if (migrationStatus) {
                        failure(MigrationCredentialsError())
                    } else {
                        failure(NotMigratedUserError())
                    }
                }
            } else {
                failure(error)
            }
        })
    }

    private suspend fun legacyAuthToken(username: String, password: String): LegacyTokenResponse {
        // Turns the callback-based enqueue into a suspend call. Each outcome resumes the
        // continuation exactly once, and failures are rethrown as SolmenixErrorException.
        return suspendCoroutine { continuation ->
            networkManager.enqueue(
                legacyAuthenticationAPI.signIn(username, password),
                success = {
                    continuation.resume(it)
                },
                failure = {
                    continuation.resumeWithException(SolmenixErrorException(it))
                }
            )
        }
    }

    /**
     * Resolves to true only when migratedStatus is above zero: 1 gives true, while 0 or a negative
     * value gives false.
     */
    private suspend fun migrationStatus(accessToken: String): Boolean {
        return suspendCoroutine { continuation ->
            networkManager.enqueue(
                legacyAuthenticationAPI.migrationStatus(accessToken),
                success = {
                    continuation.resume(it.migratedStatus > 0)
                },
                failure = {
                    if (it.status == "bad_response") {
                        // A "bad_response" failure resumes with false, so login reports
                        // NotMigratedUserError instead of passing the error on.
                        continuation.resume(false)
                    } else {
                        // This error is thrown out of the coroutine and reaches login's failure
                        // callback through the exception handler.
                        continuation.resumeWithException(SolmenixErrorException(it))
                    }
                }
            )
        }
    }

    /**
     * The external clients lose the customer id before the stored tokens and ids are wiped.
     */
    override fun logout() {
        externalClients.setCustomerId(null)
        userPreferences.clearAll()
    }

    override fun forgottenPassword(
        email: String,
        success: () -> Unit,
        failure: (SolmenixError) -> Unit
    ) {

        val body = mapOf("email" to email)

        // Any non-null data counts as success. Its content is ignored.
        networkManager.enqueue(solmenixAPI.forgottenPassword(body), {
            it.data?.let {
                success()
            } ?: failure(RepositoryError.BAD_DATA_ERROR)
        }, failure)
    }

    override fun resetPassword(
        userId: String,
        password: String,
        token: String,
        success: (accessToken: String) -> Unit,
        failure: (SolmenixError) -> Unit
    ) {

        val body = mapOf(
            "password" to password,
            "token" to token
        )

        // The returned data is passed straight to success as the access token; it is not saved to
        // UserPreferences here.
        networkManager.enqueue(solmenixAPI.resetPassword(userId, body), {
            it.data?.let {
                success(it)
            } ?: failure(RepositoryError.BAD_DATA_ERROR)
        }, failure)
    }

    override fun verifyEmail(
        userId: String,
        emailToken: String,
        success: () -> Unit,
        failure: (SolmenixError) -> Unit
    ) {

        val body = mapOf("token" to emailToken)

        networkManager.enqueue(solmenixAPI.verifyEmailToken(userId, body), { it.data?.let { success() } ?: failure(RepositoryError.BAD_DATA_ERROR) }, failure)
    }

    override fun verifyUserExists(
        accountNumber: String,
        postcode: String,
        success: (Boolean) -> Unit,
        failure: (SolmenixError) -> Unit
    ) {

        val body = mapOf("accountNumber" to accountNumber, "postcode" to postcode)
        // Only the first result is used: results [{emailExists=true}, …] give success(true), while
        // a null or empty list fails with BAD_DATA_ERROR, just like missing data. Network errors
        // are passed on unchanged.
        networkManager.enqueue(solmenixAPI.verifyUserByAccountAndPostcode(body), {
            it.data?.let { data ->
                data.results?.firstOrNull()?.let { emailExists -> success(emailExists.emailExists) } ?: failure(RepositoryError.BAD_DATA_ERROR)
            } ?: failure(RepositoryError.BAD_DATA_ERROR)
        }, { failure(it) })
    }

    override fun changeEmail(
        newEmail: String,
        password: String,
        success: () -> Unit,
        failure: (SolmenixError) -> Unit
    ) {
        // The stored user id goes into the request path; inside the callback, it refers to the
        // response instead.
        getUserId()?.let {
            val body = mapOf(
                "email" to newEmail,
                "currentPassword" to password
            )

            networkManager.enqueue(solmenixAPI.changeEmail(it, body), {
                it.data?.let {
                    success()
                } ?: failure(RepositoryError.BAD_DATA_ERROR)
            }, failure)
        } ?: failure(RepositoryError.NOT_SIGNED_IN_ERROR)
    }

    override fun changePassword(
        currentPassword: String,
        newPassword: String,
        success: () -> Unit,
        failure: (solmenixError: SolmenixError) -> Unit
    ) {
        getUserId()?.let {
            val body = mapOf(
                "currentPassword" to currentPassword,
                "password" to newPassword
            )

            // Unlike the other change operations, a reply without data is reported as
            // NetworkError, not BAD_DATA_ERROR.
            networkManager.enqueue(solmenixAPI.changePassword(it, body), {
                it.data?.let {
                    success()
                } ?: failure(NetworkError())
            }, failure)
        } ?: failure(RepositoryError.NOT_SIGNED_IN_ERROR)
    }

    override fun changeContactNumber(
        newPhoneNumbers: PhoneNumbers,
        success: () -> Unit,
        failure: (SolmenixError) -> Unit
    ) {

        // This update is keyed by the stored customer id, not the user id, and fails with
        // NOT_SIGNED_IN_ERROR when none is stored.
        userPreferences.customerId?.let { customerId ->

            val adapter = JsonParser.moshi.adapter(PhoneNumbers::class.java).serializeNulls()
            // The phone numbers are encoded to a JSON string, with null fields written out as
            // null, and sent as one string value under "phoneNumbers", not as a nested object.
            val newPhoneNumbersRequest = adapter.toJson(newPhoneNumbers)
            val body = mapOf("phoneNumbers" to newPhoneNumbersRequest)

            networkManager.enqueue(solmenixAPI.changeUserDetails(customerId, body), {
                it.data?.let {
                    success()
                } ?: failure(RepositoryError.BAD_DATA_ERROR)
            }, failure)
        } ?: failure(RepositoryError.NOT_SIGNED_IN_ERROR)
    }

    override fun registerOnlineAccount(
        email: String,
        accountNumber: String,
        postcode: String,
        success: () -> Unit,
        failure: (SolmenixError) -> Unit
    ) {
        val body = mapOf(
            "accountNumber" to accountNumber,
            "postcode" to postcode,
            "emailAddress" to email
        )

        // Registration needs no stored session and writes nothing to preferences on success.
        networkManager.enqueue(solmenixAPI.registerOnlineAccount(body), {
            it.data?.let {
                success()
            } ?: failure(RepositoryError.BAD_DATA_ERROR)
        }, failure)
    }

    /**
     * Returns whatever user id login last stored. changeEmail and changePassword treat null as
     * signed out.
     */
    override fun getUserId() = userPreferences.userId
}
