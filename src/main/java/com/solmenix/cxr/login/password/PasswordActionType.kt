/*
 * Names the two password flows: creating a password or resetting one.
 */
package com.solmenix.cxr.login.password

enum class PasswordActionType {
    CREATE,
    RESET
}
