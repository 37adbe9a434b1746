/*
 * Declares the Koin module that binds the app's third-party client interfaces to single instances,
 * pulling in the payments module as a side effect. Each binding is built lazily on first request,
 * and the Braze-based clients share one IAppboy instance.
 */
package com.solmenix.cxr.dependencyinjection.client

import com.appboy.Appboy
import com.appboy.IAppboy
import com.solmenix.cxr.SolmenixApplication
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.client.BrazeClient
import com.solmenix.cxr.business.client.EcoAppboy
import com.solmenix.cxr.business.client.ExternalClients
import com.solmenix.cxr.business.client.StandardBrazeClient
import com.solmenix.cxr.business.client.StandardEcoAppboy
import com.solmenix.cxr.business.client.StandardExternalClients
import com.solmenix.cxr.business.client.featureflag.FeatureFlagClient
import com.solmenix.cxr.business.client.featureflag.LaunchDarklyClientInterface
import com.solmenix.cxr.business.client.featureflag.SimpleFeatureFlagClient
import com.solmenix.cxr.business.client.featureflag.StandardLaunchDarklyClient
import com.solmenix.cxr.dependencyinjection.client.payments.paymentsModule
import com.launchdarkly.sdk.android.LDClient
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module

val clientsModule = module {
    // Executes while this module value is being built, not when a binding is resolved.
    loadKoinModules(listOf(paymentsModule))
    // Needs SolmenixApplication.instance to be set before the first injection.
    single<IAppboy> { SolmenixApplication.instance.run { Appboy.getInstance(this) } }
    // Shares the IAppboy singleton above with the BrazeClient binding.
    single<EcoAppboy> { StandardEcoAppboy(appboy = get()) }
    single<BrazeClient> { StandardBrazeClient(appboy = get()) }
    // Braze is the only wrapped client, and AppAnalytics must be bound by another loaded module.
    single<ExternalClients> { StandardExternalClients(clients = listOf(get<BrazeClient>()), analytics = get<AppAnalytics>()) }
    // The LaunchDarkly client must be initialized before this binding is first requested.
    single<LaunchDarklyClientInterface> { StandardLaunchDarklyClient(LDClient.get()) }
    // Built without arguments, so it does not depend on the LaunchDarkly binding.
    single<FeatureFlagClient> { SimpleFeatureFlagClient() }
}
