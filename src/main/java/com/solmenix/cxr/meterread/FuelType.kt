/*
 * Maps fuel types to their wire value and display resources; UNKNOWN carries zero resource ids.
 */
package com.solmenix.cxr.meterread

import com.solmenix.cxr.R

enum class FuelType(val value: String, val nameResId: Int, val iconResId: Int, val previousIconResId: Int) {
    ELECTRICITY("electricity", R.string.electricity, R.drawable.ic_icon_mr_electric, R.drawable.ic_topup_elec),
    GAS("gas", R.string.gas, R.drawable.ic_icon_mr_gas, R.drawable.ic_gas_ic),
    UNKNOWN("unknown", 0, 0, 0);

    companion object {
        /**
         * Compares the enum name with the uppercased input, so "gas" gives GAS; null or unmatched
         * input gives null.
         */
        fun valueOf(name: String?): FuelType? {
            return FuelType.values().firstOrNull { fuelType ->
                fuelType.name == name?.toUpperCase()
            }
        }

        /**
         * Matches the exact value field, so "Gas" falls back to UNKNOWN; never returns null.
         */
        fun from(value: String): FuelType {
            return FuelType.values().firstOrNull { fueltype ->
                fueltype.value == value
            } ?: UNKNOWN
        }
    }
}
