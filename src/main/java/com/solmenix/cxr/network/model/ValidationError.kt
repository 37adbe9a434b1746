/*
 * Fixed error whose message, status, code and type are constants, the same for every instance.
 */
package com.solmenix.cxr.network.model

class ValidationError : SolmenixError {
    override val message: String = "Invalid data"
    override val status: String = "invalid_data"
    override val code: Int = 0
    override val type: String = "invalid_data"
}
