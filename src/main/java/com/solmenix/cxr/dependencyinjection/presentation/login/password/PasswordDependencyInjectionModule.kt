/*
 * Registers a Koin module that builds both password view models when requested.
 */
package com.solmenix.cxr.dependencyinjection.presentation.login.password

import com.solmenix.cxr.login.password.PasswordSetViewModel
import com.solmenix.cxr.login.password.PasswordViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val passwordModule = module {
    // Each get() is resolved by type when the view model is created, and Koin throws if no loaded
    // module supplies it.
    viewModel { PasswordViewModel(get(), get()) }
    viewModel { PasswordSetViewModel(get()) }
}
