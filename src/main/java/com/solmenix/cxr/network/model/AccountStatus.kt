package com.solmenix.cxr.network.model

/**
 * isCeased counts only CLOSED and LONG_CLOSED as ceased; CLOSING does not count.
 */
enum class AccountStatus {
  CANCELLED, // The account has been cancelled
  PENDING, // The account is in the process of being activated
  LIVE, // The account is live
  CLOSING, // The account is in process of being closed
  CLOSED, // The account has been closed
  LONG_CLOSED // The account has been closed and the closed date is more than 13 months
}
