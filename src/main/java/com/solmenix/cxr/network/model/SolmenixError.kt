/*
 * Optional error details, Serializable so implementations can use Java serialization.
 */
package com.solmenix.cxr.network.model

import java.io.Serializable

interface SolmenixError : Serializable {
    val type: String?
    val status: String?
    val code: Int?
    val message: String?
}
