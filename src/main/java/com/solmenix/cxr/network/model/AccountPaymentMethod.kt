/*
 * Payment method enum whose single constant Moshi reads from "direct-debit".
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json

enum class AccountPaymentMethod {
  @Json(name = "direct-debit")
  DIRECT_DEBIT
}
