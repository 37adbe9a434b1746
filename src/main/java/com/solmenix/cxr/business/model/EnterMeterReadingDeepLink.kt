/*
 * Reads the optional accountId parameter from a DeepLink; a missing key leaves accountId null.
 */
package com.solmenix.cxr.business.model

data class EnterMeterReadingDeepLink(val accountId: String?) {
    companion object {
        fun from(deepLink: DeepLink): EnterMeterReadingDeepLink {
            val accountId: String? = deepLink.params["accountId"]
            return EnterMeterReadingDeepLink(accountId)
        }
    }
}
