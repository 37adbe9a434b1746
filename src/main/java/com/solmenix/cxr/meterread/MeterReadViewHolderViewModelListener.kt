/*
 * Receives the result each time a register reading changes.
 */
package com.solmenix.cxr.meterread

interface MeterReadViewHolderViewModelListener {
    fun onRegisterInputFormUpdated(formCanBeSubmitted: Boolean)
}
