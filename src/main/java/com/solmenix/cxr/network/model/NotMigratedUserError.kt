/*
 * Constant error descriptor for a user not yet migrated: code 0, status user_not_migrated, type
 * not_migrated.
 */
package com.solmenix.cxr.network.model

class NotMigratedUserError  : SolmenixError {
  override val code: Int
    get() = 0
  override val status: String
    get() = "user_not_migrated"
  override val message: String
    get() = "This user has not yet been migrated"
  override val type: String
    get() = "not_migrated"
}
