package com.solmenix.cxr.business.model

/**
 * The schemes we currently support to allow deep linking
 * @property scheme The string scheme expected at the start of the deep link Uri
 */
enum class DeepLinkScheme(val scheme: String) {
    SOLMENIX("exampleenergy"),
    /**
     * Any https Uri falls under this scheme; its type comes from the endpoint query parameter.
     */
    ONLINE_ACCOUNT("https");
}
