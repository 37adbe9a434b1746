/*
 * Supplies Koin with a factory for the forgotten-password view model.
 */
package com.solmenix.cxr.dependencyinjection.presentation.login.password.forgotten

import com.solmenix.cxr.login.password.forgotten.ForgottenPasswordViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val forgottenPasswordModule = module {
    viewModel {
        // Each get() resolves one constructor argument by its inferred type from the loaded
        // modules.
        ForgottenPasswordViewModel(get(), get())
    }
}
