package com.solmenix.cxr.dependencyinjection.presentation.accountselection

import com.solmenix.cxr.accounts.AccountSelectionViewModel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Dependency injection module responsible for account selection.
 */
val accountSelectionModule = module {
    // Both arguments are resolved by type when the ViewModel is requested, not at startup.
    viewModel { AccountSelectionViewModel(get(), get()) }
}
