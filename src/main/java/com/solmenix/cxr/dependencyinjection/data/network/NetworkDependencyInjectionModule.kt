/*
 * Registers the app's network stack with Koin: a Moshi instance for JSON, two OkHttp client
 * flavours, one Retrofit service per API, and the authenticator, cache and manager singletons.
 * Koin resolves each get() only when a definition is first requested, so the order of declarations
 * here does not matter. A `factory` builds a new object on every request, while a `single` is
 * built once and shared. Only the SolmenixAPI service goes through the authenticated client; every
 * other service uses the plain client.
 */
package com.solmenix.cxr.dependencyinjection.data.network

import com.solmenix.cxr.data.repositories.activityfeed.ActivityItemAdaptorFactory
import com.solmenix.cxr.network.AuthorizationHeaderInterceptor
import com.solmenix.cxr.network.NetworkCache
import com.solmenix.cxr.network.NetworkManager
import com.solmenix.cxr.network.StandardNetworkCache
import com.solmenix.cxr.network.StandardNetworkManager
import com.solmenix.cxr.network.StandardRequestAuthenticator
import com.solmenix.cxr.network.TokenRefreshHandler
import com.solmenix.cxr.network.retrofit.AppContentAPI
import com.solmenix.cxr.network.retrofit.AuthenticationAPI
import com.solmenix.cxr.network.retrofit.SolmenixAPI
import com.solmenix.cxr.network.retrofit.LegacyAuthenticationAPI
import com.solmenix.cxr.network.retrofit.TestConnectionAPI
import com.solmenix.cxr.utils.DownloadHelper
import com.solmenix.cxr.utils.EcoDateAdapter
import com.solmenix.cxr.SolmenixApplication
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.koin.core.qualifier.StringQualifier
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Both client definitions have the type OkHttpClient, so these qualifiers are the only way get()
 * can tell them apart. The interceptor uses a qualifier in the same way.
 */
private val AUTHORIZATION_HEADER_INTERCEPTOR = StringQualifier("AuthorizationHeaderInterceptor")
private val AUTHENTICATED_CLIENT = StringQualifier("Authenticated Client")
private val NON_AUTHENTICATED_CLIENT = StringQualifier("Non Authenticated Client")

/**
 * The one setting for the server addresses: the system property "solmenix.server", when set,
 * points every API at that base URL (the local stand-in server); else the given hosts stand.
 */
private fun baseUrl(givenUrl: String): String = System.getProperty("solmenix.server") ?: givenUrl

val networkModule = module {
    // Moshi
    factory {
        // Moshi checks added adapters in the order they are added, and the first one that matches
        // a type wins. So ActivityItemAdaptorFactory gets the first chance at every type, before
        // the reflection-based Kotlin factory.
        Moshi.Builder()
            .add(ActivityItemAdaptorFactory())
            .add(KotlinJsonAdapterFactory())
            .add(EcoDateAdapter())
            .build()
    }

    // Authenticated Client
    factory<Interceptor>(AUTHORIZATION_HEADER_INTERCEPTOR) {
        // A new interceptor is built each time an authenticated client is built, with its
        // dependency taken from the container.
        AuthorizationHeaderInterceptor(get())
    }
    factory<OkHttpClient>(AUTHENTICATED_CLIENT) {
        // get() here returns the Authenticator single, a StandardRequestAuthenticator. OkHttp
        // calls it when a response comes back 401. Each call builds a separate client with a
        // 5-second connect timeout and 10-second read and write timeouts.
        OkHttpClient.Builder()
            .authenticator(get())
            .addInterceptor(get<Interceptor>(AUTHORIZATION_HEADER_INTERCEPTOR))
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    // NonAuthenticated Client
    factory<OkHttpClient>(NON_AUTHENTICATED_CLIENT) {
        // This client has no interceptor or authenticator, so its requests carry no header from
        // the interceptor. Its timeouts are OkHttp's defaults.
        OkHttpClient.Builder()
            .build()
    }

    // Retrofit: Authentication API.
    single<AuthenticationAPI> {
        // Authentication calls go through the plain client, so a 401 reaches the caller instead of
        // the authenticator.
        Retrofit.Builder()
            .baseUrl(baseUrl("https://api.energy-provider.example"))
            .client(get(NON_AUTHENTICATED_CLIENT))
            .addConverterFactory(MoshiConverterFactory.create((get())))
            .build()
            .create(AuthenticationAPI::class.java)
    }

    // Retrofit: EcoAPI
    single<SolmenixAPI> {
        // This is the only service bound to the authenticated client.
        Retrofit.Builder()
            .baseUrl(baseUrl("https://api.energy-provider.example"))
            .client(get(AUTHENTICATED_CLIENT))
            .addConverterFactory(MoshiConverterFactory.create(get()))
            .build()
            .create(SolmenixAPI::class.java)
    }

    // Retrofit: AppContentAPI
    single<AppContentAPI> {
        // App content lives on its own host and is fetched without authorization.
        Retrofit.Builder()
            .baseUrl(baseUrl("https://app-content.energy-provider.example"))
            .client(get(NON_AUTHENTICATED_CLIENT))
            .addConverterFactory(MoshiConverterFactory.create(get()))
            .build()
            .create(AppContentAPI::class.java)
    }

    // Retrofit: LegacyAuthentication Api.
    single<LegacyAuthenticationAPI> {
        // The legacy authentication API has its own host and also uses the plain client.
        Retrofit.Builder()
            .baseUrl(baseUrl("https://www.energy-provider.example"))
            .client(get(NON_AUTHENTICATED_CLIENT))
            .addConverterFactory(MoshiConverterFactory.create((get())))
            .build()
            .create(LegacyAuthenticationAPI::class.java)
    }

    // Retrofit: Test Connection API
    single<TestConnectionAPI> {
        // No converter factory is set, so this service's methods can only use Retrofit's built-in
        // types, such as ResponseBody.
        Retrofit.Builder()
            .baseUrl(baseUrl("https://api.energy-provider.example"))
            .client(get(NON_AUTHENTICATED_CLIENT))
            .build()
            .create(TestConnectionAPI::class.java)
    }

    // Network Manager
    single<TokenRefreshHandler> { TokenRefreshHandler(get(), get()) }
    // This single is the authenticator that the authenticated client resolves.
    single<Authenticator> { StandardRequestAuthenticator(get(), get()) }
    // One shared cache serves everyone who requests NetworkCache.
    single<NetworkCache> { StandardNetworkCache(get()) }
    // One shared manager is built from two dependencies resolved from the container.
    single<NetworkManager> { StandardNetworkManager(get(), get()) }

    // Download Helper
    factory { DownloadHelper(SolmenixApplication.instance.cacheDir) }
}
