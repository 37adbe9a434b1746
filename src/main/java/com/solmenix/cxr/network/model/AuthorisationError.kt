/*
 * Fixed SolmenixError for an unauthenticated user, with code 401 and matching status and type.
 */
package com.solmenix.cxr.network.model

class AuthorisationError : SolmenixError {

    override val message: String = "User is not authenticated for resource"

    override val status: String = "unauthorised"

    override val code: Int = 401

    override val type: String = "unauthorised"
}
