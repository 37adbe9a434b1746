/*
 * Decodes the access token's claims once, at construction, and exposes the user id (the subject)
 * and the customer id from them.
 */
package com.solmenix.cxr.login

import com.solmenix.cxr.network.model.LoginResponse

class LoginResponseProcessor(
    private val loginResponse: LoginResponse
) {
    private val jwt = LoginJWT.fromToken(loginResponse.access)

    /**
     * True only when both tokens are non-empty and the decoded JWT has a non-empty subject and
     * customer id.
     */
    fun isValid(): Boolean {
        val customerId = jwt?.data?.customerId
        return loginResponse.access.isNotEmpty()
                && loginResponse.refresh.isNotEmpty()
                && customerId.isNullOrEmpty().not()
                && jwt != null
                && jwt.subject.isNotEmpty()
    }

    fun getUserId(): String? {
        return jwt?.subject
    }

    fun getCustomerId(): String? = jwt?.data?.customerId
}
