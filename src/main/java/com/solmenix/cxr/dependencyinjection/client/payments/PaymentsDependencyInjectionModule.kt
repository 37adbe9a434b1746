/*
 * Provides one Stripe SDK instance, built from the Context and stored publishable key, and wraps
 * it as the StripeClient singleton.
 */
package com.solmenix.cxr.dependencyinjection.client.payments

import android.content.Context
import com.solmenix.cxr.business.client.StandardStripeClient
import com.solmenix.cxr.business.client.StripeClient
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import org.koin.dsl.module

val paymentsModule = module {
    single {
        val context: Context = get()
        // PaymentConfiguration must be initialized before this singleton is first resolved.
        val paymentConfig: PaymentConfiguration = PaymentConfiguration.getInstance(get<Context>())
        Stripe(context, paymentConfig.publishableKey)
    }
    single<StripeClient> {
        StandardStripeClient(get<Stripe>())
    }
}
