/*
 * Binds AppAnalytics to a single StandardAppAnalytics instance built from the Android Application.
 */
package com.solmenix.cxr.dependencyinjection.data.analytics

import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.analytics.StandardAppAnalytics
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

/**
 * Support for the business-level analytics module
 */
val analyticsModule = module {
    // androidApplication() needs Koin started with androidContext(), or resolution fails.
    single<AppAnalytics> { StandardAppAnalytics(androidApplication()) }
}
