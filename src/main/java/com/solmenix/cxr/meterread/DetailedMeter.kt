/*
 * Serializable data object holding one meter's identifiers, fuel type, date range and registers.
 */
package com.solmenix.cxr.meterread

import com.solmenix.cxr.network.model.MeterRegister
import java.io.Serializable
import java.util.Date

data class DetailedMeter(val meterPointIndustryId: String?, val fuelType: FuelType?, val agreementId: String?, val fromDate: Date?, val toDate: Date?, val operationType: String?, val gridSupplyPointGroup: String?, val industryId: String?, val registers: List<MeterRegister>?): Serializable {
    /**
     * Returns the first register whose industryId matches, or null when none match or registers is
     * null.
     */
    fun findRegister(registerIndustryId: String): MeterRegister? {
        return registers?.firstOrNull { register ->
            register.industryId == registerIndustryId
        }
    }
}
