/*
 * Error descriptor for a migration credentials failure whose properties are constants, so every
 * instance reports code 0 and identical text.
 */
package com.solmenix.cxr.network.model

class MigrationCredentialsError : SolmenixError {
  override val code: Int
    get() = 0
  override val status: String
    get() = "migration_credentials_error"
  override val message: String
    get() = "Migration credentials error"
  override val type: String
    get() = "migration_credentials_error"
}
