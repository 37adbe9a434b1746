/*
 * Callback for passing on an updated submission, which may be null.
 */
package com.solmenix.cxr.meterread.lowerthanprevious

import com.solmenix.cxr.network.model.MeterReadSubmission

interface OverrideListener {
    fun updateOverrideSubmission(meterReadSubmission: MeterReadSubmission?)
}
