package com.solmenix.cxr.business.model

import com.solmenix.cxr.network.model.Account
import com.solmenix.cxr.network.model.MeterPoint

/**
 * Encapsulating model for the [Account] and [MeterPoint] combination
 */
data class AccountMeterPoint(
    val account: Account,
    val meterPoint: MeterPoint
)
