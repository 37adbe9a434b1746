/*
 * Passes a customer id, null included, to every client in list order, then to analytics last.
 */
package com.solmenix.cxr.business.client

import com.solmenix.cxr.business.analytics.AppAnalytics

class StandardExternalClients(
    private val clients: List<ExternalClient>,
    private val analytics: AppAnalytics
) : ExternalClients {
    override fun setCustomerId(customerId: String?) = clients.forEach { it.setCustomerId(customerId) }.also { analytics.setCustomerId(customerId) }
}
