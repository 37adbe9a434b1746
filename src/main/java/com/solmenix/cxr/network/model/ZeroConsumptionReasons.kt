/*
 * Lists the zero-consumption reasons, each pairing a value string with a string resource; NONE
 * uses the select-reason prompt as its label.
 */
package com.solmenix.cxr.network.model

import com.solmenix.cxr.R

enum class ZeroConsumptionReasons(
    override val value: String,
    override val stringId: Int,
) : ReasonsValues{
    NONE("", R.string.rejected_reads_select_reason),

    HOLIDAY("holiday", R.string.zero_c_holiday),

    UNOCCUPIED("unoccupied", R.string.zero_c_unoccupied),

    BUILDING_SITE("construction", R.string.zero_c_building_site),

    OTHER("other", R.string.rejected_reads_other),
}
