/*
 * Pairs a reason's String value with an Int stringId.
 */
package com.solmenix.cxr.network.model

interface ReasonsValues {
    val value: String
    val stringId: Int
}
