/*
 * Koin module that supplies TaskFailureViewModel to the presentation layer.
 */
package com.solmenix.cxr.dependencyinjection.presentation.taskfailure

import com.solmenix.cxr.presentation.taskfailure.TaskFailureViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val taskFailureModule = module {
    viewModel {
        // The single constructor argument is resolved by type from Koin's definitions.
        TaskFailureViewModel(
            get()
        )
    }
}
