/*
 * Extends Account with tariff, address, type, meter point, product, fuel, active, supply address
 * and legacy data; the SPAYG linking helpers read accountType, status, id and supplyAddresses from
 * it.
 */
package com.solmenix.cxr.business.model

import com.solmenix.cxr.accounts.AccountType
import com.solmenix.cxr.network.model.Account
import com.solmenix.cxr.network.model.DisplaySupplyAddress
import com.solmenix.cxr.network.model.MeterPoint

/**
 * An interface to ensure all detailed accounts share the same properties
 */

interface DetailedAccount : Account {
    val tariff: String
    val accountAddress : String
    val accountType : AccountType
    val meterPoints : List<MeterPoint>
    val productNames : List<String>
    val fuelTypes: List<String>
    val isActive : Boolean
    val supplyAddresses : List<DisplaySupplyAddress>
    val openMeterPoints : List<MeterPoint>
    val isLegacy : Boolean

    /**
     * Returns a DetailedAccount rather than Unit, so callers keep the returned value.
     */
    fun setActive(isActive: Boolean) : DetailedAccount
}
