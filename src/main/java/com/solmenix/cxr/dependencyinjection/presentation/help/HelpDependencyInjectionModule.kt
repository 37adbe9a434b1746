/*
 * Registers the help screens' view models with Koin; only HelpViewModel takes a dependency, which
 * Koin resolves.
 */
package com.solmenix.cxr.dependencyinjection.presentation.help

import com.solmenix.cxr.help.HelpViewModel
import com.solmenix.cxr.help.content.HelpContentViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val helpModule = module {
    viewModel { HelpViewModel(get()) }
    viewModel { HelpContentViewModel() }
}
