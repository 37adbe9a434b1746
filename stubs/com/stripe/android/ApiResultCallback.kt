// Stand-in for the Stripe Android SDK, which no registry serves: only the members this app calls.
package com.stripe.android

interface ApiResultCallback<ResultType> {
    fun onSuccess(result: ResultType)
    fun onError(e: Exception)
}
