/*
 * Koin module that supplies ChangeEmailViewModel for the profile screens.
 */
package com.solmenix.cxr.dependencyinjection.presentation.yourprofile

import com.solmenix.cxr.yourprofile.changeemail.ChangeEmailViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val changeEmailModule = module {
    // Declared with viewModel so Koin ties instances to the Android ViewModel lifecycle.
    viewModel {
        ChangeEmailViewModel(
            get()
        )
    }
}
