package com.solmenix.cxr.dependencyinjection.presentation.login.email.check

import com.solmenix.cxr.login.email.check.CheckYourEmailViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Module should be used to configure CheckYourEmail related dependencies
 * */
val checkYourEmailModule = module {
    // Check your email
    viewModel { CheckYourEmailViewModel(get()) }
}
