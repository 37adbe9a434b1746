/*
 * Payment error callback that discards the error and takes no action.
 */
package com.solmenix.cxr

import com.solmenix.cxr.network.model.SolmenixError

internal object PaymentCompletedNoOp : (SolmenixError) -> Unit {
    override fun invoke(error: SolmenixError) {

    }
}
