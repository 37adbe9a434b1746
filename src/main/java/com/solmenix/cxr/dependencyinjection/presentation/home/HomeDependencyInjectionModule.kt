/*
 * Registers HomeViewModel with Koin, built from the application and six dependencies that Koin
 * resolves by type.
 */
package com.solmenix.cxr.dependencyinjection.presentation.home

import com.solmenix.cxr.home.HomeViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val homeModule = module {
    viewModel { HomeViewModel(androidApplication(), get(), get(), get(), get(), get(), get()) }
}
