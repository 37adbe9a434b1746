/*
 * Defines a Koin module that builds MoreMenuViewModel from an AccountsInteractor resolved out of
 * the dependency graph.
 */
package com.solmenix.cxr.dependencyinjection.presentation.more

import com.solmenix.cxr.moremenu.MoreMenuViewModel
import com.solmenix.cxr.presentation.interactors.AccountsInteractor
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val moreModule = module {
    // Resolution fails at creation time unless another loaded module defines an
    // AccountsInteractor.
    viewModel<MoreMenuViewModel> { MoreMenuViewModel(get<AccountsInteractor>()) }
}
