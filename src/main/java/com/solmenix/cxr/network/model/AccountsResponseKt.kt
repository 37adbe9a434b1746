/*
 * Account-status helper: isCeased is true only for CLOSED and LONG_CLOSED.
 */
@file:JvmName("AccountsResponseKt")

package com.solmenix.cxr.network.model

internal const val LONG_CLOSED_MONTHS = 13

fun AccountStatus.isCeased() = listOf(AccountStatus.CLOSED, AccountStatus.LONG_CLOSED).contains(this)
