/*
 * Koin module that supplies the activity feed, payment summary, why-estimated and filter view
 * models to screens. Each get() asks Koin for a dependency matching the constructor parameter's
 * type, declared in other modules.
 */
package com.solmenix.cxr.dependencyinjection.activityfeed

import com.solmenix.cxr.activityfeed.ActivityFeedViewModel
import com.solmenix.cxr.activityfeed.WhyEstimatedViewModel
import com.solmenix.cxr.activityfeed.filter.FilterViewModel
import com.solmenix.cxr.payments.PaymentSummaryViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val feedModule = module {
    viewModel {
        ActivityFeedViewModel(
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    viewModel {
        PaymentSummaryViewModel(get())
    }

    viewModel {
        WhyEstimatedViewModel(
            get()
        )
    }

    viewModel {
        FilterViewModel()
    }
}
