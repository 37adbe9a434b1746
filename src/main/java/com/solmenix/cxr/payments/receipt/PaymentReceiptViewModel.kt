/*
 * Passes the receipt screen's email and review-prompt queries straight to the customer repository,
 * and substitutes an empty email when no customer is held.
 */
package com.solmenix.cxr.payments.receipt

import androidx.lifecycle.ViewModel
import com.solmenix.cxr.data.repositories.customer.CustomerRepository

class PaymentReceiptViewModel(private val customerRepository: CustomerRepository) : ViewModel() {
    fun emailAddress(): String = customerRepository.customer?.emailAddress ?: ""

    fun shouldShowReviewPrompt() = customerRepository.shouldShowReviewPrompt()

    fun setReviewPromptShown() {
        customerRepository.setReviewPromptShown()
    }
}
