// Local stand-in for the app's backend servers: sign-in, token refresh, legacy sign-in, password
// reset, registration, email verification and account credential changes.
package standin.backend

import java.net.URLEncoder
import java.time.Instant

class AuthApi(private val state: StandInState) {
    val routes = listOf(
        Route("POST", "/auth/v2/tokens", ::login),
        Route("POST", "/auth/v2/users/{userId}/tokens", ::refresh),
        Route("PATCH", "/auth/v2/users/{userId}", ::changeCredentials),
        Route("POST", "/auth/v2/password-reset-tokens", ::requestPasswordReset),
        Route("PUT", "/auth/v2/users/{userId}/password", ::resetPassword),
        Route("PUT", "/auth/v2/users/{userId}/email", ::verifyEmail),
        Route("GET", "/alternative-registration/v1/customers", ::findRegistrationCustomer),
        Route("POST", "/alternative-registration/v1/customers/email-addresses", ::register),
        Route("POST", "/api/ezx/v1/token", ::legacyToken),
        Route("POST", "/api/ezx/v1/migratedstatus", ::legacyMigratedStatus)
    )

    private fun login(call: Call): Reply {
        val body = call.json()
        val user = state.userByEmail(body.str("username") ?: body.str("email") ?: "")
        if (user != null && user.password == null) {
            throw HttpError(jsonReply(401, jsonObject(
                "data" to jsonObject(
                    "passwordless" to true, "message" to "User does not have a password",
                    "status" to "passwordless", "code" to 401, "type" to "unauthorised"
                ),
                "status" to "error"
            )))
        }
        if (user == null || user.password != body.str("password")) {
            fail(401, "unauthorised", "Email address or password not recognised", "unauthorised")
        }
        val session = state.issueSession(user)
        return ok(jsonObject("access" to session.accessToken, "refresh" to session.refreshToken))
    }

    private fun refresh(call: Call): Reply {
        val old = state.sessionByRefresh(call.json().str("refresh"))
        if (old == null || old.userId != call.param("userId")) fail(401, "unauthorised", "Refresh token not valid")
        old.revoked = true
        val session = state.issueSession(state.userById(old.userId)!!)
        return ok(jsonObject("access" to session.accessToken, "refresh" to session.refreshToken))
    }

    /** One endpoint for both changes: an "email" key changes the email, a "password" key the password. */
    private fun changeCredentials(call: Call): Reply {
        val session = state.session(call)
        val user = state.userById(call.param("userId")) ?: fail(404, "not_found", "No such user")
        if (session.userId != user.id) fail(403, "forbidden", "Not allowed to change this user")
        val body = call.json()
        if (body.str("currentPassword") != user.password) {
            fail(403, "invalid_credentials", "The current password is not correct")
        }
        val email = body.str("email")
        val password = body.str("password")
        when {
            email != null -> {
                checkNewEmail(email, user)
                val token = state.issueToken(TokenKind.EMAIL, user, email.trim())
                state.sendEmail(email.trim(), "Confirm your new email address",
                    link("verify-email-change", "uuid" to user.id, "emailtoken" to token.token))
            }
            password != null -> {
                checkPassword(password)
                user.password = password
            }
            else -> fail(400, "invalid_data", "Nothing to change")
        }
        return ok(jsonObject())
    }

    /** Answers the same for unknown emails, so the answer tells nothing about who has an account. */
    private fun requestPasswordReset(call: Call): Reply {
        val email = call.json().str("email")?.trim().orEmpty()
        if (email.isEmpty()) fail(400, "invalid_data", "An email address is needed")
        state.userByEmail(email)?.let { user ->
            val token = state.issueToken(TokenKind.PASSWORD_RESET, user, user.email)
            state.sendEmail(user.email, "Reset your password",
                link("forgot-password", "uuid" to user.id, "resettoken" to token.token, "emailaddress" to user.email))
        }
        return ok(jsonObject())
    }

    private fun resetPassword(call: Call): Reply {
        val body = call.json()
        val token = state.findToken(TokenKind.PASSWORD_RESET, call.param("userId"), body.str("token"))
            ?: fail(400, "invalid_token", "This password link is not valid")
        if (token.used || token.expiresAt.isBefore(Instant.now())) fail(400, "expired_token", "This password link has expired")
        val password = body.str("password").orEmpty()
        checkPassword(password)
        val user = state.userById(token.userId)!!
        token.used = true
        user.password = password
        state.revokeSessions(user.id)
        return ok(state.issueSession(user).accessToken)
    }

    /** Invalid links answer status "invalid_link"; used or out-of-date ones "expired_link". */
    private fun verifyEmail(call: Call): Reply {
        val token = state.findToken(TokenKind.EMAIL, call.param("userId"), call.json().str("token"))
            ?: fail(400, "invalid_link", "This verification link is not valid")
        if (token.used || token.expiresAt.isBefore(Instant.now())) fail(400, "expired_link", "This verification link has expired")
        val user = state.userById(token.userId)!!
        if (state.users.any { it !== user && it.email.equals(token.email, true) }) {
            fail(400, "email_in_use", "This email address is already in use")
        }
        token.used = true
        user.email = token.email
        state.customer(user.customerId)?.customer?.set("emailAddress", token.email)
        return ok(jsonObject())
    }

    private fun findRegistrationCustomer(call: Call): Reply {
        val customer = registrationCustomer(call.query("accountNumber"), call.query("postcode"))
        return ok(jsonObject("results" to listOf(jsonObject("emailExists" to isRegistered(customer)))))
    }

    private fun register(call: Call): Reply {
        val body = call.json()
        val customer = registrationCustomer(body.str("accountNumber"), body.str("postcode"))
        if (isRegistered(customer)) fail(409, "already_registered", "This account already has an online account")
        val email = body.str("emailAddress")?.trim().orEmpty()
        val pending = state.userForCustomer(customer.id)
        checkNewEmail(email, pending)
        val user = pending?.also { it.email = email } ?: User(state.newId(), email, null, customer.id).also { state.addUser(it) }
        val emailToken = state.issueToken(TokenKind.EMAIL, user, email)
        val resetToken = state.issueToken(TokenKind.PASSWORD_RESET, user, email)
        state.sendEmail(email, "Verify your email address", link(
            "verify-email",
            "uuid" to user.id, "emailtoken" to emailToken.token, "emailaddress" to email, "resettoken" to resetToken.token
        ))
        return ok(jsonObject())
    }

    private fun legacyToken(call: Call): Reply {
        val form = call.form()
        if (form["grant_type"] != "password") {
            return jsonReply(400, jsonObject("error" to "unsupported_grant_type", "error_description" to "Only password grants are supported"))
        }
        val user = state.legacyUsers.firstOrNull {
            it.username.equals(form["username"]?.trim(), true) && it.password == form["password"]
        } ?: return jsonReply(401, jsonObject("error" to "invalid_grant", "error_description" to "Invalid username and password combination"))
        val token = state.randomToken()
        state.legacyTokens[token] = user
        return jsonReply(200, jsonObject("access_token" to token, "token_type" to "bearer", "expires_in" to 3600))
    }

    private fun legacyMigratedStatus(call: Call): Reply {
        val user = state.legacyTokens[call.form()["access_token"]]
            ?: return jsonReply(401, jsonObject("error" to "invalid_token", "error_description" to "The access token is not valid"))
        return jsonReply(200, jsonObject("migratedStatus" to if (user.migrated) 1 else 0))
    }

    private fun registrationCustomer(accountNumber: String?, postcode: String?): CustomerRecord =
        state.customers.firstOrNull { customer ->
            customer.accounts.any {
                it.account.str("displayNumber") == accountNumber?.trim() &&
                    postcodeKey(it.account.obj("displayBillingAddress")?.str("postcode")) == postcodeKey(postcode)
            }
        } ?: fail(404, "not_found", "No account matches this account number and postcode")

    /** A user that never set a password has not finished registering. */
    private fun isRegistered(customer: CustomerRecord) = state.userForCustomer(customer.id)?.password != null

    private fun checkNewEmail(email: String, user: User?) {
        if (!EMAIL.matches(email.trim())) fail(400, "invalid_email", "This email address is not valid")
        if (state.users.any { it !== user && it.email.equals(email.trim(), true) }) {
            fail(400, "email_in_use", "This email address is already in use")
        }
    }

    private fun checkPassword(password: String) {
        if (password.length < 8) fail(400, "invalid_password", "Passwords need at least 8 characters")
    }

    private fun link(type: String, vararg params: Pair<String, String>) =
        "exampleenergy://$type?" + params.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

        fun postcodeKey(postcode: String?) = postcode.orEmpty().replace(" ", "").uppercase()
    }
}
