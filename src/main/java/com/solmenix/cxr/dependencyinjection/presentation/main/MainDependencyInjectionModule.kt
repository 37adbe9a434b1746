/*
 * Registers MainViewModel with Koin; both constructor arguments are resolved through get(), so
 * creation fails unless those types are declared in a loaded module.
 */
package com.solmenix.cxr.dependencyinjection.presentation.main

import com.solmenix.cxr.main.MainViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

val mainModule: Module = module {
    viewModel {
        MainViewModel(
            customerRepository = get(),
            accountsInteractor = get()
        )
    }
}
