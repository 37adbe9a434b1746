/*
 * Three states for meter-read submission: allowed, account closing, account closed.
 */
package com.solmenix.cxr.meterread

enum class MeterReadSubmissionAvailability {
    ALLOWED, ACCOUNT_CLOSING, ACCOUNT_CLOSED
}
