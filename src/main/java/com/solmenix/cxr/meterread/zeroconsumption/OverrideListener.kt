package com.solmenix.cxr.meterread.zeroconsumption

import com.solmenix.cxr.network.model.MeterReadSubmission

interface OverrideListener {
    /**
     * Called after a successful submission, with the submission the dialog was opened with rather
     * than the copy carrying the override reason.
     */
    fun updateOverrideSubmission(meterReadSubmission: MeterReadSubmission?)
}
