/*
 * Declares a Koin module that builds three view models on request, with each get() filling one
 * constructor argument by its type from the Koin graph.
 */
package com.solmenix.cxr.dependencyinjection.presentation.yourprofile

import com.solmenix.cxr.yourprofile.contactnumber.ChangeContactNumberViewModel
import com.solmenix.cxr.yourprofile.contactnumber.ContactNumberViewModel
import com.solmenix.cxr.yourprofile.main.YourProfileViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * This module must be loaded into Koin before any of these view models is requested.
 */
val yourProfileModule = module {

    viewModel {
        YourProfileViewModel(
            get(),
            get()
        )
    }

    viewModel {
        ContactNumberViewModel(
            get()
        )
    }

    viewModel {
        ChangeContactNumberViewModel(
            get(),
            get()
        )
    }
}
