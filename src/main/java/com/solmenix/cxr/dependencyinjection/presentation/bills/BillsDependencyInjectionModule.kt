/*
 * Registers BillsViewModel and BillSummaryViewModel with Koin, each wrapped in its own anonymous
 * module.
 */
package com.solmenix.cxr.dependencyinjection.presentation.bills

import com.solmenix.cxr.bills.history.BillsViewModel
import com.solmenix.cxr.bills.summary.BillSummaryViewModel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module

/**
 * Module responsible for the bills
 */
val billsModule = module {
    // Loading happens while billsModule is being built. Each view model's four get() calls resolve
    // by type when that view model is created.
    loadKoinModules(
        listOf(
            module { viewModel { BillsViewModel(get(), get(), get(), get()) } },
            module { viewModel { BillSummaryViewModel(get(), get(), get(), get()) } }
        )
    )
}
