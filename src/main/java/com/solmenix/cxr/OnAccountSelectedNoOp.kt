/*
 * Account-selected callback that has no effect when invoked.
 */
package com.solmenix.cxr

internal object OnAccountSelectedNoOp : () -> Unit {
    override fun invoke() {

    }
}
