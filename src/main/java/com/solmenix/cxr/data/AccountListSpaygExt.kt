/*
 * Extension functions that split account lists by SPAYG type, collapse duplicate SPAYG accounts
 * and gather SPAYG meter points with their accounts. Both sorts put electricity before other
 * fuels, because sortedBy on a negated boolean orders false first and keeps the original order
 * within each group.
 */
package com.solmenix.cxr.data

import com.solmenix.cxr.accounts.AccountType
import com.solmenix.cxr.business.model.AccountMeterPoint
import com.solmenix.cxr.business.model.DetailedAccount
import com.solmenix.cxr.business.model.getDuplicateSPAYGLinkedAccounts
import com.solmenix.cxr.business.model.isDuplicateSPAYGAccount

fun List<DetailedAccount>.spaygAccounts(): List<DetailedAccount> =
    filter { it.accountType == AccountType.SPAYG }

fun List<DetailedAccount>.nonSPAYGAccounts(): List<DetailedAccount> =
    filter { it.accountType != AccountType.SPAYG }

// Electricity SPAYG accounts come first; an active duplicate replaces its first linked account with an active copy.
fun List<DetailedAccount>.removeDuplicateSPAYGAccounts(): List<DetailedAccount> {
    var filteredAccounts = emptyList<DetailedAccount>()
    val spaygAccountList = spaygAccounts().sortedBy { !it.fuelTypes.contains("electricity") }
    spaygAccountList.forEach { account ->
        if (account.isDuplicateSPAYGAccount(filteredAccounts)) {
            if (account.isActive) {
                account.getDuplicateSPAYGLinkedAccounts(filteredAccounts)?.let {
                    it.firstOrNull()?.setActive(isActive = true)?.let {
                        // The linked account is removed by id and its active copy appended at the
                        // end, so its position changes.
                        filteredAccounts =
                            filteredAccounts.filter { account -> account.id != it.id } + it
                    }
                }
            }
        } else {
            filteredAccounts = filteredAccounts + account
        }
    }
    // Non-SPAYG accounts follow unchanged after the SPAYG ones.
    return filteredAccounts + nonSPAYGAccounts()
}

fun List<DetailedAccount>.topUpMeterPoints(): List<AccountMeterPoint> {
    val accountMeterPointList = mutableListOf<AccountMeterPoint>()
    forEach { account ->
        account.openMeterPoints.forEach { meterPoint ->
            accountMeterPointList.add(AccountMeterPoint(account, meterPoint))
        }
    }
    // Every open meter point is paired with its account first, then non-SPAYG meters are
    // discarded.
    return accountMeterPointList
        .filter { it.meterPoint.isSpaygMeter }
        .sortedBy { !(it.meterPoint.fuelType == "electricity") }
}
