package com.solmenix.cxr.business.model

/**
 * Encapsulates the endpoints we currently support for deep linking
 * @property value The Uri path component to expect for applicable uris e.g. exampleenergy://forgot-password
 * @property requiredParams A [List] containing all params required for the deep link (e.g. uuid)
 * @property optionalParams A [List] containing all params that are optional for the deep link
 */
enum class DeepLinkType(
    val value: String,
    val requiredParams: List<String> = emptyList(),
    val optionalParams: List<String> = emptyList(),
    val pathComponents: List<String> = emptyList()
) {
    FORGOT_PASSWORD(
        value = "forgot-password",
        requiredParams = listOf("uuid", "resettoken"),
        optionalParams = listOf("emailaddress")
    ),
    VERIFY_REGISTER_EMAIL(
        value = "verify-email",
        requiredParams = listOf("uuid", "emailtoken", "emailaddress", "resettoken")
    ),
    VERIFY_CHANGE_EMAIL(
        value = "verify-email-change",
        requiredParams = listOf("uuid", "emailtoken")
    ),
    /**
     * This is the only type with path components, so it matches only non-https links whose path is
     * exactly "summary".
     */
    BILL_SUMMARY(
        value = "bills",
        requiredParams = listOf("displayNumber", "accountId"),
        pathComponents = listOf("summary")
    ),
    /**
     * accountId may be absent, leaving a null value in the params map.
     */
    ENTER_METER_READING(
        value = "readings",
        requiredParams = emptyList(),
        optionalParams = listOf("accountId")
    ),
    SPREAD_THE_WORD(value = "spreadtheword"),
    MAKE_PAYMENT(value = "make-payment"),
    HELP(value = "help"),
    TOP_UP(value = "make-top-up");

    companion object {
        /**
         * Finds a [DeepLinkType] matching both the value and the path components.
         * @param value The string to match against a type's value
         * @param pathComponents The path components to match against a type's path components
         */
        fun parse(value: String?, pathComponents: List<String> = emptyList()): DeepLinkType? {
            // Path components must equal the list exactly. Extra segments mean no match, and types
            // without path components match only Uris with no path segments.
            return values().firstOrNull {
                it.value == value && it.pathComponents == pathComponents
            }
        }
    }
}
