/*
 * Gathers the screen-level Koin modules behind one value. Building presentationModule runs its
 * declaration block. That block declares no definitions of its own. Instead it registers every
 * module in the list with the global Koin context. The definitions in those modules become
 * resolvable only after this value is first read. Each definition resolves its constructor
 * arguments by type with get() when an instance is requested, not when its module is loaded.
 */
package com.solmenix.cxr.dependencyinjection.presentation

import com.solmenix.cxr.dependencyinjection.activityfeed.feedModule
import com.solmenix.cxr.dependencyinjection.presentation.accountselection.accountSelectionModule
import com.solmenix.cxr.dependencyinjection.presentation.bills.billsModule
import com.solmenix.cxr.dependencyinjection.presentation.coordinator.coordinatorModule
import com.solmenix.cxr.dependencyinjection.presentation.help.helpModule
import com.solmenix.cxr.dependencyinjection.presentation.home.homeModule
import com.solmenix.cxr.dependencyinjection.presentation.interactors.interactorsModule
import com.solmenix.cxr.dependencyinjection.presentation.login.loginMainModule
import com.solmenix.cxr.dependencyinjection.presentation.main.mainModule
import com.solmenix.cxr.dependencyinjection.presentation.meterread.meterReadModule
import com.solmenix.cxr.dependencyinjection.presentation.more.moreModule
import com.solmenix.cxr.dependencyinjection.presentation.payments.paymentsModule
import com.solmenix.cxr.dependencyinjection.presentation.reportproblem.reportProblemModule
import com.solmenix.cxr.dependencyinjection.presentation.settings.settingsModule
import com.solmenix.cxr.dependencyinjection.presentation.spreadtheword.spreadTheWordModule
import com.solmenix.cxr.dependencyinjection.presentation.taskfailure.taskFailureModule
import com.solmenix.cxr.dependencyinjection.presentation.yourprofile.changeEmailModule
import com.solmenix.cxr.dependencyinjection.presentation.yourprofile.changePasswordModule
import com.solmenix.cxr.dependencyinjection.presentation.yourprofile.yourProfileModule

import org.koin.core.context.loadKoinModules
import org.koin.dsl.module

/**
 * As a top-level val it is initialized once per process, so the loading below runs once through
 * it. The returned module stays empty.
 */
val presentationModule = module {
    // loadKoinModules works on the global context, so Koin must already be started before this
    // value is first read.
    loadKoinModules(
        listOf(
            coordinatorModule,
            helpModule,
            homeModule,
            loginMainModule,
            spreadTheWordModule,
            accountSelectionModule,
            billsModule,
            meterReadModule,
            paymentsModule,
            yourProfileModule,
            changeEmailModule,
            changePasswordModule,
            settingsModule,
            moreModule,
            mainModule,
            feedModule,
            taskFailureModule,
            reportProblemModule,
            interactorsModule
        )
    )
}
