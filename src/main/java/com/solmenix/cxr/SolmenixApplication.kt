/*
 * Sets up the process once at launch: it records itself as the shared instance, then readies
 * logging, Firebase, Stripe and downloads, and finally starts Koin. startUI and restart both reach
 * the coordinators through Koin, so they work only after onCreate has run. restart drops every
 * coordinator and every cached response before it relaunches the first screen in a new task.
 */
package com.solmenix.cxr

import android.app.Application
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.liulishuo.okdownload.OkDownloadProvider
import com.solmenix.cxr.data.storage.MemoryCache
import com.solmenix.cxr.dependencyinjection.client.clientsModule
import com.solmenix.cxr.dependencyinjection.data.analytics.analyticsModule
import com.solmenix.cxr.dependencyinjection.data.network.networkModule
import com.solmenix.cxr.dependencyinjection.data.repositories.repositoriesModule
import com.solmenix.cxr.dependencyinjection.data.storage.storageModule
import com.solmenix.cxr.dependencyinjection.presentation.presentationModule
import com.solmenix.cxr.initial.InitialActivity
import com.stripe.android.PaymentConfiguration
import org.koin.android.ext.android.get
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import timber.log.Timber

class SolmenixApplication : Application() {

    companion object {
        /**
         * Renamed on the JVM because the property's default getter, getInstance, would clash with
         * the function of the same name below.
         */
        @get:JvmName("currentInstance")
        lateinit var instance: SolmenixApplication
            private set

        fun getInstance(): SolmenixApplication = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // A tree is planted only when none is planted yet, so each log line is not written twice.
        if (Timber.treeCount() == 0) Timber.plant(Timber.DebugTree())

        // Firebase is set up by hand with these options only when no app exists yet, since setting
        // up the default app a second time throws.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(
                this,
                FirebaseOptions.Builder()
                    .setApplicationId("1:000000000000:android:0000000000000000")
                    .setApiKey("A00000000000000000000000000000000000000")
                    .setProjectId("solmenix-local")
                    .build()
            )
        }
        PaymentConfiguration.init(this, "STRIPE_PUBLISHABLE_KEY_PLACEHOLDER")
        OkDownloadProvider.context = this

        // Koin starts last; every later get call, such as those in startUI and restart, resolves
        // from the modules listed here.
        startKoin {
            androidContext(this@SolmenixApplication)
            modules(listOf(storageModule, networkModule, repositoriesModule, analyticsModule, clientsModule, presentationModule))
        }
    }

    /**
     * Shows the first screen: the main coordinator picks Landing or Main from the stored login.
     */
    fun startUI(activity: AppCompatActivity) {
        (get<CoordinatorManager>().fetchCoordinator(CoordinatorManager.CoordinatorType.MAIN) as MainCoordinator)
            .start(activity)
    }

    /**
     * Starts the app again from InitialActivity in a new task, with no coordinator or cached
     * response kept.
     */
    fun restart() {
        // Coordinators are dropped first, so the MAIN fetch made for the new InitialActivity
        // builds a fresh one instead of reusing the old one.
        get<CoordinatorManager>().removeAllCoordinators()
        get<MemoryCache>().clear()
        startActivity(
            Intent(this, InitialActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }
}
