/*
 * Empty pending action; invoking it does nothing, so it can fill an action slot.
 */
package com.solmenix.cxr

internal object PendingActionNoOp : () -> Unit {
    override fun invoke() {

    }
}
