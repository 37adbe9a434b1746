package com.solmenix.cxr.views

/**
 * Callbacks for a happy/sad face prompt and a review request.
 */
interface PromptListener {
    fun happyFaceSelected()
    fun sadFaceSelected()
    fun requestReview()
}
