/*
 * Pairs a customer id with an account id as one immutable value.
 */
package com.solmenix.cxr.data.repositories.customer

data class CustomerAccountIdPair (val customerId: String, val accountId: String)
