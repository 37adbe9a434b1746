/*
 * Account kinds. SPAYG cards hide the balance, and either kind can filter selection.
 */
package com.solmenix.cxr.accounts

enum class AccountType {
    SPAYG,
    DEFAULT,
}
