package com.solmenix.cxr.business.model

/**
 * Model to encapsulate a 'bill summary' deep linked link
 * @property displayNumber The billing batch number
 * @property accountId The account ID
 */
data class BillSummaryDeepLink(
    val displayNumber: String,
    val accountId: String
) {
    companion object {
        /**
         * Creates a [BillSummaryDeepLink] instance from a [DeepLink], only if the information entered is valid
         * for a bill summary deep-link
         * @param deepLink The [DeepLink] to check for validity
         */
        fun from(deepLink: DeepLink): BillSummaryDeepLink? {
            // Throws if pathSegments is empty. A DeepLink typed BILL_SUMMARY always has exactly
            // the segment "summary", because its type only matched that path.
            val path = deepLink.pathSegments[0]
            val validDisplayNumber = deepLink.params["displayNumber"]
            val validAccountId = deepLink.params["accountId"]
            return if (path == "summary" && validDisplayNumber != null && validAccountId != null) {
                BillSummaryDeepLink(validDisplayNumber, validAccountId)
            } else null
        }
    }
}
