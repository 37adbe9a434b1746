/*
 * Registers SettingsViewModel with Koin; it takes no constructor arguments, so it needs nothing
 * else declared.
 */
package com.solmenix.cxr.dependencyinjection.presentation.settings

import com.solmenix.cxr.settings.main.SettingsViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val settingsModule = module {
    viewModel {
        SettingsViewModel()
    }
}
