/*
 * Reasons for a reading lower than the previous one, each pairing a value string with a string
 * resource shown to the user.
 */
package com.solmenix.cxr.network.model

import com.solmenix.cxr.R

enum class LowerThanPreviousReasons(override val value: String, override val stringId: Int) : ReasonsValues {
    NONE("", R.string.rejected_reads_select_reason),
    BROKEN_METER("broken meter", R.string.lower_than_previous_broken_meter),
    INCORRECT_READING("incorrect reading", R.string.lower_than_previous_incorrect_reading),
    OTHER("other", R.string.rejected_reads_other);
}
