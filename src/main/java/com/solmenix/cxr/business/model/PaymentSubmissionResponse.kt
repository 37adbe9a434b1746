/*
 * Pairs two required strings, a client secret and a payment id.
 */
package com.solmenix.cxr.business.model

data class PaymentSubmissionResponse (
    val clientSecret : String,
    val paymentId : String
)
