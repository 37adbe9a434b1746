/*
 * Registers Koin definitions for the app's coordinators: one shared CoordinatorManager, built from
 * another injected dependency, and one factory per coordinator type that asks that manager for the
 * matching coordinator.
 */
package com.solmenix.cxr.dependencyinjection.presentation.coordinator

import com.solmenix.cxr.CoordinatorManager
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.login.LoginCoordinator
import com.solmenix.cxr.payments.PaymentsCoordinator
import com.solmenix.cxr.settings.SettingsCoordinator
import com.solmenix.cxr.yourprofile.YourProfileCoordinator
import org.koin.dsl.module

val coordinatorModule = module {

    // Declaring that a CoordinatorManager is a singleton dependency.
    single { CoordinatorManager(get()) }

    // Koin runs this lambda again on every injection, and the cast makes Koin register the result
    // under MainCoordinator; if the manager returns another type, resolution throws
    // ClassCastException.
    factory {
        get<CoordinatorManager>().fetchCoordinator(
            CoordinatorManager.CoordinatorType.MAIN
        ) as MainCoordinator
    }

    factory {
        get<CoordinatorManager>().fetchCoordinator(
            CoordinatorManager.CoordinatorType.LOGIN
        ) as LoginCoordinator
    }

    factory {
        get<CoordinatorManager>().fetchCoordinator(
            CoordinatorManager.CoordinatorType.PAYMENTS
        ) as PaymentsCoordinator
    }

    factory {
        get<CoordinatorManager>().fetchCoordinator(
            CoordinatorManager.CoordinatorType.SETTINGS
        ) as SettingsCoordinator
    }

    // Each factory follows the same pattern, so every CoordinatorType constant must be paired with
    // its matching coordinator class in the cast.
    factory {
        get<CoordinatorManager>().fetchCoordinator(
            CoordinatorManager.CoordinatorType.YOUR_PROFILE
        ) as YourProfileCoordinator
    }
}
