package com.solmenix.cxr.business.model

import android.net.Uri

/**
 * A wrapper for the data extracted from a deep link Uri
 * @property scheme The [DeepLinkScheme] the string tested as valid
 * @property type The [DeepLinkType] the string tested as valid
 * @property pathSegments The path segments of the Uri
 * @property params The parameters extracted from a deep link Uri
 */
data class DeepLink(
    val scheme: DeepLinkScheme,
    val type: DeepLinkType,
    val pathSegments: List<String>,
    val params: Map<String, String?>
) {
    companion object {
        /**
         * Creates a [DeepLink] instance from a deep link [Uri], if it is recognised as a valid deep link, or null otherwise.
         */
        fun from(uri: Uri): DeepLink? {
            // The first scheme whose string equals the Uri scheme exactly is used; an unmatched
            // scheme gives null.
            DeepLinkScheme.values().firstOrNull { uri.scheme == it.scheme }?.let { scheme ->

                // online account links pass the endpoint as a query param
                val type = when (scheme) {
                    // The endpoint is parsed with no path components, so types that need path
                    // components, such as BILL_SUMMARY, can't come from https links.
                    DeepLinkScheme.ONLINE_ACCOUNT -> DeepLinkType.parse(uri.getQueryParameter("endpoint"))
                    else -> DeepLinkType.parse(uri.host, uri.pathSegments)
                }

                if (type != null) {
                    val requiredParams = type.requiredParams.map { it to uri.getQueryParameter(it) }

                    // One missing required parameter rejects the whole link even though the type
                    // matched. A parameter present with an empty value still counts as present.
                    if (requiredParams.any { it.second == null }) {
                        return null
                    }

                    // collect optional fields
                    val optionalParams = type.optionalParams.map { it to uri.getQueryParameter(it) }

                    // Required parameter values are never null in the map; optional ones are null
                    // when absent.
                    return DeepLink(
                        scheme,
                        type,
                        uri.pathSegments,
                        requiredParams.toMap().plus(optionalParams.toMap())
                    )
                }
            }

            return null
        }
    }
}
