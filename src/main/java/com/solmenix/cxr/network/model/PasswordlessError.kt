/*
 * Error descriptor for an account without a password, reporting code 401, status passwordless and
 * type unauthorised.
 */
package com.solmenix.cxr.network.model

class PasswordlessError(val passwordless: Boolean): SolmenixError {
  override val code: Int
    get() = 401
  override val status: String
    get() = "passwordless"
  override val message: String
    get() = "User does not have a password"
  override val type: String
    get() = "unauthorised"
}
