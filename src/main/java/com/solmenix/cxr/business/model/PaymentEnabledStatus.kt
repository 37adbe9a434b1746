/*
 * Three payment-enabled states: account closed, account pending, or allowed.
 */
package com.solmenix.cxr.business.model

enum class PaymentEnabledStatus {
    ACCOUNT_CLOSED,
    ACCOUNT_PENDING,
    ALLOWED;

}
