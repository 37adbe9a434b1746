/*
 * Error callback for account selection that ignores every error it receives.
 */
package com.solmenix.cxr

import com.solmenix.cxr.network.model.SolmenixError

internal object AccountSelectionNoOp : (SolmenixError) -> Unit {
    override fun invoke(error: SolmenixError) {

    }
}
