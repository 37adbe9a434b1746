/*
 * Declares the Koin ViewModel factories for the meter-read screens, where each constructor
 * argument is resolved from the container through get(). This module therefore only works when
 * loaded together with the modules that declare these repositories and analytics.
 */
package com.solmenix.cxr.dependencyinjection.presentation.meterread

import com.solmenix.cxr.meterread.MeterReadViewModel
import com.solmenix.cxr.meterread.lowerthanprevious.LowerThanPreviousViewModel
import com.solmenix.cxr.meterread.zeroconsumption.ZeroConsumptionViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val meterReadModule = module {
    // Unlike the two definitions below, this one needs customerRepository and takes no analytics.
    viewModel {
        MeterReadViewModel(
            customerRepository = get(),
            metersRepository = get(),
            helpRepository = get()
        )
    }
    viewModel {
        ZeroConsumptionViewModel(
            metersRepository = get(),
            helpRepository = get(),
            analytics = get()
        )
    }
    viewModel {
        LowerThanPreviousViewModel(
            metersRepository = get(),
            helpRepository = get(),
            analytics = get()
        )
    }
}
