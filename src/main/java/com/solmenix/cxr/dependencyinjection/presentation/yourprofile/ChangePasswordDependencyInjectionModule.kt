/*
 * Koin module that supplies ChangePasswordViewModel, set up like the change-email module.
 */
package com.solmenix.cxr.dependencyinjection.presentation.yourprofile

import com.solmenix.cxr.yourprofile.changepassword.ChangePasswordViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val changePasswordModule = module {
    viewModel {
        // Its one dependency is resolved by type, and creation fails if no matching definition is
        // registered.
        ChangePasswordViewModel(
            get()
        )
    }
}
