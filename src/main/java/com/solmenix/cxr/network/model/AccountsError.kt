/*
 * Error value for customer-account failures, built either from raw fields or from a Type that
 * supplies the status string and numeric code.
 */
package com.solmenix.cxr.network.model

data class AccountsError(
  override val message: String,
  override val status: String,
  override val code: Int = 0,
  override val type: String
) : SolmenixError {

  constructor(message: String, status: String, code: Int = 0, type: Type) : this(message, status, code, type.value)

  /**
   * Uses the type's ordinal as code, so NO_ACTIVE_ACCOUNT yields status "no_active_account" and
   * code 2.
   */
  constructor(type: Type) : this("customer accounts error", type.value, type.ordinal, type)

  enum class Type(val value: String) {
    MISSING_ACCOUNT("missing_account"),
    UNSUPPORTED_ACCOUNT("unsupported_account"),
    NO_ACTIVE_ACCOUNT("no_active_account")
  }
}
