/*
 * Defines the Koin module for the login main screen, providing LoginViewModel with four
 * container-resolved dependencies and loading the modules of the other login screens.
 */
package com.solmenix.cxr.dependencyinjection.presentation.login

import com.solmenix.cxr.dependencyinjection.presentation.login.email.check.checkYourEmailModule
import com.solmenix.cxr.dependencyinjection.presentation.login.email.verifying.verifyingEmailModule
import com.solmenix.cxr.dependencyinjection.presentation.login.password.passwordModule
import com.solmenix.cxr.dependencyinjection.presentation.login.password.forgotten.forgottenPasswordModule
import com.solmenix.cxr.dependencyinjection.presentation.login.preload.preloadModule
import com.solmenix.cxr.dependencyinjection.presentation.login.registration.registerForOnlineAccountModule
import com.solmenix.cxr.dependencyinjection.presentation.login.registration.registerForOnlineAccountEmailModule
import com.solmenix.cxr.login.main.LoginViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module

// Dependency Module for Login Main
val loginMainModule = module {
    // Login
    viewModel { LoginViewModel(get(), get(), get(), get()) }

    // Runs while this module's block is evaluated, not when LoginViewModel is resolved. The listed
    // modules are therefore loaded into the global Koin context as a side effect of building
    // loginMainModule, and Koin must already be started at that point.
    loadKoinModules(
        listOf(
        checkYourEmailModule,
        verifyingEmailModule,
        passwordModule,
        forgottenPasswordModule,
        preloadModule,
        registerForOnlineAccountModule,
        registerForOnlineAccountEmailModule
    ))
}
