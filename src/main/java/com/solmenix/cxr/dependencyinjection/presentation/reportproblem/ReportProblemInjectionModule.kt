/*
 * Tells Koin how to construct a ReportProblemViewModel when a screen requests one.
 */
package com.solmenix.cxr.dependencyinjection.presentation.reportproblem

import com.solmenix.cxr.reportproblem.ReportProblemViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val reportProblemModule = module {
    viewModel {
        // Each get() is resolved by its parameter type, so those types must be declared in a
        // module loaded with this one.
        ReportProblemViewModel(
            reportProblemRepository = get(),
            analytics = get(),
            customerRepository = get()
        )
    }
}
