/*
 * Supplies Koin with a factory for the online-account registration view model.
 */
package com.solmenix.cxr.dependencyinjection.presentation.login.registration

import com.solmenix.cxr.login.registration.RegisterForOnlineAccountViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val registerForOnlineAccountModule = module {
    viewModel {
        // Both get() calls resolve by the inferred parameter type, not by position.
        RegisterForOnlineAccountViewModel(get(), get())
    }
}
