/*
 * Common contract for external clients told the current customer id; null is allowed.
 */
package com.solmenix.cxr.business.client

interface ExternalClient {
    fun setCustomerId(customerId: String?)
}
