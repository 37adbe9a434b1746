/*
 * Fixed SolmenixError for an invalid email, with constant message, type and status strings.
 */
package com.solmenix.cxr.network.model

class InvalidEmailAddressError : SolmenixError {
    override val message = "Invalid email error"
    override val type = "invalid_email_error"
    override val status = "invalid_email_error"
    override val code: Int? = 0
}
