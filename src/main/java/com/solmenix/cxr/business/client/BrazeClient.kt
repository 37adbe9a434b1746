/*
 * Declares the Braze operations the app calls: fetching a status card through an asynchronous
 * listener, logging custom events, and setting a login flag, plus inherited customer-id setting.
 */
package com.solmenix.cxr.business.client

import com.solmenix.cxr.business.model.StatusCard
import com.solmenix.cxr.network.model.Account

interface BrazeClient : ExternalClient {
    fun refreshStatusCard(account: Account, poll: Boolean, listener: (StatusCard?) -> Unit)
    fun requestNotMigratedUserPrompt()
    fun registerLinkTrackingEvent(event: BrazeEmailLinkTracking)
    fun setIsLoggedIn(isLoggedIn: Boolean)
    fun logHomeViewLoaded()
    fun paymentSuccessful(isSpayg: Boolean, isDirectDebit: Boolean)
}
