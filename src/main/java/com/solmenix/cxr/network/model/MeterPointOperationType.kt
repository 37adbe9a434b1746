package com.solmenix.cxr.network.model

/**
 * Meter point operation type
 *
 * @property value Meter operation type
 */
enum class MeterPointOperationType(val value: String) {
    /**
     * Prepay
     */
    PREPAY("Prepay"),

    /**
     * Credit
     */
    CREDIT("Credit")
}
