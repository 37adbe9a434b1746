/*
 * Distinguishes why an email is being verified: a new registration or an address change.
 */
package com.solmenix.cxr.login.email.verifying

enum class EmailVerificationReason {
    REGISTRATION,
    CHANGE
}
