package com.solmenix.cxr

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.solmenix.cxr.dependencyinjection.presentation.accountselection.accountSelectionModule
import com.solmenix.cxr.bills.loadBillViewModels
import com.solmenix.cxr.dependencyinjection.presentation.bills.billsModule
import com.solmenix.cxr.dependencyinjection.presentation.coordinator.coordinatorModule
import com.solmenix.cxr.dependencyinjection.presentation.help.helpModule
import com.solmenix.cxr.dependencyinjection.presentation.home.homeModule
import com.solmenix.cxr.dependencyinjection.presentation.interactors.interactorsModule
import com.solmenix.cxr.dependencyinjection.presentation.login.email.check.checkYourEmailModule
import com.solmenix.cxr.dependencyinjection.presentation.login.email.verifying.verifyingEmailModule
import com.solmenix.cxr.dependencyinjection.presentation.login.loginMainModule
import com.solmenix.cxr.dependencyinjection.presentation.login.password.forgotten.forgottenPasswordModule
import com.solmenix.cxr.dependencyinjection.presentation.login.password.passwordModule
import com.solmenix.cxr.dependencyinjection.presentation.login.preload.preloadModule
import com.solmenix.cxr.dependencyinjection.presentation.login.registration.registerForOnlineAccountEmailModule
import com.solmenix.cxr.dependencyinjection.presentation.login.registration.registerForOnlineAccountModule
import com.solmenix.cxr.dependencyinjection.presentation.main.mainModule
import com.solmenix.cxr.dependencyinjection.presentation.meterread.meterReadModule
import com.solmenix.cxr.dependencyinjection.presentation.more.moreModule
import com.solmenix.cxr.dependencyinjection.presentation.reportproblem.reportProblemModule
import com.solmenix.cxr.dependencyinjection.presentation.settings.settingsModule
import com.solmenix.cxr.dependencyinjection.presentation.spreadtheword.spreadTheWordModule
import com.solmenix.cxr.dependencyinjection.presentation.taskfailure.taskFailureModule
import com.solmenix.cxr.dependencyinjection.presentation.yourprofile.changeEmailModule
import com.solmenix.cxr.dependencyinjection.presentation.yourprofile.changePasswordModule
import com.solmenix.cxr.dependencyinjection.presentation.yourprofile.yourProfileModule
import com.solmenix.cxr.dependencyinjection.activityfeed.feedModule
import com.solmenix.cxr.utils.findVisibleFragment
import android.view.View
import android.widget.EditText
import com.solmenix.cxr.initial.InitialActivity
import com.solmenix.cxr.login.submitLogIn
import com.solmenix.cxr.main.MainFragment
import com.solmenix.cxr.utils.SolmenixLoadingButton
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import standin.backend.StandInServer
import java.time.Duration
import com.solmenix.cxr.dependencyinjection.client.payments.paymentsModule as clientPaymentsModule
import com.solmenix.cxr.dependencyinjection.presentation.payments.paymentsModule as presentationPaymentsModule

/**
 * Runs the app under Robolectric against a fresh stand-in server per test. Robolectric makes a new
 * SolmenixApplication for each test but keeps loaded classes, so the feature modules that the
 * app's module files register once, while they are first built, are registered again from the
 * second test on.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = StandInServer().also { System.setProperty("solmenix.server", it.start()) }

    companion object {
        private var appStartedBefore = false
    }

    @Before
    fun registerFeatureModules() {
        if (appStartedBefore) {
            loadKoinModules(
                listOf(
                    coordinatorModule, helpModule, homeModule, loginMainModule, spreadTheWordModule,
                    accountSelectionModule, billsModule, meterReadModule, presentationPaymentsModule,
                    yourProfileModule, changeEmailModule, changePasswordModule, settingsModule, moreModule,
                    mainModule, feedModule, taskFailureModule, reportProblemModule, interactorsModule,
                    checkYourEmailModule, verifyingEmailModule, passwordModule, forgottenPasswordModule,
                    preloadModule, registerForOnlineAccountModule, registerForOnlineAccountEmailModule,
                    clientPaymentsModule
                )
            )
            loadBillViewModels()
        }
        appStartedBefore = true
    }

    @After
    fun stopApp() {
        stopKoin()
        server.stop()
    }

    /** Runs the main looper, a little clock time at a time, until the condition holds. */
    fun waitFor(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMillis ms; showing $lastShown")
            Thread.sleep(10)
        }
    }

    private var lastShown: Fragment? = null

    fun FragmentActivity.visibleFragment(): Fragment? = supportFragmentManager.findVisibleFragment().also { lastShown = it }

    private var started: ActivityController<InitialActivity>? = null

    /** Launches the app as the launcher does. */
    fun startApp(): InitialActivity = Robolectric.buildActivity(InitialActivity::class.java).setup().also { started = it }.get()

    /** Makes the launched app's activity again, as turning the device does, and returns the new one. */
    fun recreateApp(): InitialActivity = started!!.recreate().get()

    /** A view of the visible screen (screens below it may hold the same ids). */
    fun <T : View> FragmentActivity.screenView(id: Int): T =
        visibleFragment()?.view?.findViewById(id) ?: findViewById(id)

    /** Types into a field of the visible screen. */
    fun FragmentActivity.type(id: Int, text: String) {
        screenView<EditText>(id).setText(text)
    }

    /** Taps a view of the visible screen; the app's loading buttons are tapped on their button. */
    fun FragmentActivity.tap(id: Int) {
        val view = screenView<View>(id)
        val target = (view as? SolmenixLoadingButton)?.findViewById(R.id.button) ?: view
        assertTrue("view ${resources.getResourceEntryName(id)} is not tappable", target.performClick())
    }

    /** Starts the app and logs in through Landing and Login, ending on the main tabs. */
    fun startLoggedIn(email: String = "alex.morgan@example.com", password: String = "password1"): InitialActivity {
        val activity = submitLogIn(email, password)
        waitFor(60_000) { activity.visibleFragment() is MainFragment }
        return activity
    }
}
