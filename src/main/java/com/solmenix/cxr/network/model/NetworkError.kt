/*
 * Constant error descriptor for a failed network connection: every instance reports code 1, status
 * bad_network and type network_error.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class NetworkError: SolmenixError {
  override val code: Int
    get() = 1
  override val status: String
    get() = "bad_network"
  override val message: String
    get() = "Unable to connect to the network."
  override val type: String
    get() = "network_error"
}
