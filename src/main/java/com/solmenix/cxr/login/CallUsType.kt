/*
 * Selects which call-us analytics screen, if any, CallUsFragment tracks.
 */
package com.solmenix.cxr.login

enum class CallUsType {
    EMAIL_REMINDER,
    FORGOTTEN_EMAIL,
    INVALID_DATE
}
