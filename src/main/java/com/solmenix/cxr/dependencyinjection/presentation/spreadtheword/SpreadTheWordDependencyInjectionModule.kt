/*
 * Tells Koin how to build a SpreadTheWordViewModel; each get() resolves a repository by its
 * parameter type from the other loaded modules.
 */
package com.solmenix.cxr.dependencyinjection.presentation.spreadtheword

import com.solmenix.cxr.spreadtheword.SpreadTheWordViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val spreadTheWordModule = module {
    viewModel {
        SpreadTheWordViewModel(
            spreadTheWordRepository = get(),
            customerRepository = get()
        )
    }
}
