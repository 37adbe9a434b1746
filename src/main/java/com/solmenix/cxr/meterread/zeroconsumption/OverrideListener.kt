package com.solmenix.cxr.meterread.zeroconsumption

import com.solmenix.cxr.network.model.MeterReadSubmission

interface OverrideListener {
    /**
     * Called after a successful submission, with the copy carrying the override reason that was
     * sent.
     */
    fun updateOverrideSubmission(meterReadSubmission: MeterReadSubmission?)
}
