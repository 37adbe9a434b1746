/*
 * Registers the accounts interactor binding for Koin injection.
 */
package com.solmenix.cxr.dependencyinjection.presentation.interactors

import com.solmenix.cxr.presentation.interactors.AccountsInteractor
import com.solmenix.cxr.presentation.interactors.StandardAccountsInteractor
import org.koin.dsl.module

val interactorsModule = module {
    // factory builds a new StandardAccountsInteractor on every request, resolving both
    // repositories from the container.
    factory<AccountsInteractor> { StandardAccountsInteractor(customerRepository = get(), metersRepository = get()) }
}
