/*
 * Supplies Koin with a factory for RegisterForOnlineAccountEmailViewModel, separate from
 * registerForOnlineAccountModule in the same package.
 */
package com.solmenix.cxr.dependencyinjection.presentation.login.registration

import com.solmenix.cxr.login.registration.RegisterForOnlineAccountEmailViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val registerForOnlineAccountEmailModule = module {
    viewModel {
        // A new instance is built only when the owner has no retained one yet.
        RegisterForOnlineAccountEmailViewModel(get(), get())
    }
}
