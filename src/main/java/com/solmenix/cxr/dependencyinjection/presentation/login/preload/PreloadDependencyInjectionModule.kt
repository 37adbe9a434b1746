/*
 * Supplies Koin with a factory for the preload view model.
 */
package com.solmenix.cxr.dependencyinjection.presentation.login.preload

import com.solmenix.cxr.preload.PreloadViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val preloadModule = module {
    viewModel {
        // All five arguments are resolved by type, in constructor order.
        PreloadViewModel(get(), get(), get(), get(), get())
    }
}
