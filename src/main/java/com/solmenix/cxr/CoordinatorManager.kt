package com.solmenix.cxr

import android.content.Context
import com.solmenix.cxr.login.LoginCoordinator
import com.solmenix.cxr.payments.PaymentsCoordinator
import com.solmenix.cxr.settings.SettingsCoordinator
import com.solmenix.cxr.yourprofile.YourProfileCoordinator
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Keeps one coordinator of each type, built on first fetch, until it is removed. The coordinators'
 * dependencies are looked up only then: the network's authenticator holds this manager, so taking
 * repositories here would make Koin build them in a circle.
 */
@Suppress("UNUSED_PARAMETER")
class CoordinatorManager(context: Context) : KoinComponent {

    enum class CoordinatorType { MAIN, LOGIN, PAYMENTS, SETTINGS, YOUR_PROFILE }

    private val coordinators = mutableMapOf<CoordinatorType, Coordinator>()

    @Synchronized
    fun fetchCoordinator(type: CoordinatorType): Coordinator =
        coordinators[type] ?: createCoordinator(type).also { coordinators[type] = it }

    @Synchronized
    fun removeCoordinator(type: CoordinatorType) {
        coordinators.remove(type)
    }

    @Synchronized
    fun removeAllCoordinators() {
        coordinators.clear()
    }

    private fun mainCoordinator() = fetchCoordinator(CoordinatorType.MAIN) as MainCoordinator

    private fun createCoordinator(type: CoordinatorType): Coordinator = when (type) {
        CoordinatorType.MAIN -> MainCoordinator(this, get(), get(), get(), get(), get(), get(), get())
        CoordinatorType.LOGIN -> LoginCoordinator(mainCoordinator(), get())
        CoordinatorType.PAYMENTS -> PaymentsCoordinator(mainCoordinator())
        CoordinatorType.SETTINGS -> SettingsCoordinator(mainCoordinator())
        CoordinatorType.YOUR_PROFILE -> YourProfileCoordinator(mainCoordinator())
    }
}
