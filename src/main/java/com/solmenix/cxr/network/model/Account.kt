package com.solmenix.cxr.network.model

import java.util.Date

/**
 * Read-only view of an account; only toDate and paymentMethod may be null.
 */
interface Account {
  val id: String
  val fromDate: Date
  val toDate: Date?
  val status: AccountStatus
  val billingMethod: String
  val balance: Double
  val paymentMethod: AccountPaymentMethod?
  val displayBillingAddress: BillingAddress
  val displayNumber: String
}
