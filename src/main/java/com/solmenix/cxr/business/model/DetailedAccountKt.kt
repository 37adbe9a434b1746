/*
 * Detects SPAYG accounts linked to a receiver account: both must be SPAYG, neither ceased, ids
 * different, and supply address lists equal and non-empty. The list helpers all rely on
 * isLinkedSPAYGAccount.
 */
@file:JvmName("DetailedAccountKt")

package com.solmenix.cxr.business.model

import com.solmenix.cxr.accounts.AccountType
import com.solmenix.cxr.data.spaygAccounts
import com.solmenix.cxr.network.model.isCeased

fun DetailedAccount.isDuplicateSPAYGAccount(inArray: List<DetailedAccount>): Boolean {
    inArray.firstOrNull { isLinkedSPAYGAccount(it)}?.let {
        return true;
    }
    return false;
}

fun DetailedAccount.getDuplicateSPAYGLinkedAccounts(accounts: List<DetailedAccount>): List<DetailedAccount> {
    return accounts.spaygAccounts().filter {
        this.isLinkedSPAYGAccount(it)
    }
}

fun DetailedAccount.getSPAYGLinkedAccounts(accounts: List<DetailedAccount>): List<DetailedAccount> {
    // The receiver goes last, so the result is never empty.
    return this.getDuplicateSPAYGLinkedAccounts(accounts).plus(this)
}

fun DetailedAccount.isLinkedSPAYGAccount(linkedAccount: DetailedAccount): Boolean {
    // both accounts have to be SPAYG accounts
    val bothAreSPAYG = listOf(accountType, linkedAccount.accountType).all { it == AccountType.SPAYG }
    if (bothAreSPAYG) {
        if (!status.isCeased() && !linkedAccount.status.isCeased()) {
            if (id != linkedAccount.id) {
                // An empty list becomes null through takeIf, and null never equals a list, so
                // accounts without supply addresses never link.
                return supplyAddresses?.takeIf { it.isNotEmpty() } == linkedAccount.supplyAddresses
            }
        }
    }
    return false
}
