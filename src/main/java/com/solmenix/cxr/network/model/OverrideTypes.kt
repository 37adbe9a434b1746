/*
 * Override kinds, each carrying a camel-case string identifier.
 */
package com.solmenix.cxr.network.model

enum class OverrideTypes(val value: String) {
    ZERO_CONSUMPTION("zeroConsumption"),
    LOWER_THAN_PREVIOUS("lowerThanPrevious")
}
