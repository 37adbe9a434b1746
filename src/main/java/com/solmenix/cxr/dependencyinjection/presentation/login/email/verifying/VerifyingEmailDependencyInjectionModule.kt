/*
 * Registers a Koin module that builds VerifyingEmailViewModel, with both constructor arguments
 * resolved by type from other loaded definitions.
 */
package com.solmenix.cxr.dependencyinjection.presentation.login.email.verifying

import com.solmenix.cxr.login.email.verifying.VerifyingEmailViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val verifyingEmailModule = module {
    viewModel { VerifyingEmailViewModel(get(), get()) }
}
