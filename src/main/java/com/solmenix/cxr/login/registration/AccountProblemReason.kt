/*
 * Reasons AccountProblemFragment can show; NO_ACTIVE_ACCOUNTS changes its content.
 */
package com.solmenix.cxr.login.registration

enum class AccountProblemReason {
    REGISTRATION_FAILED,
    NO_ACTIVE_ACCOUNTS
}
