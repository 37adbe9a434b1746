/*
 * Maps a rate name to display text, formatting night and day rates through string resources and
 * returning other names unchanged.
 */
package com.solmenix.cxr.meterread

import com.solmenix.cxr.SolmenixApplication
import com.solmenix.cxr.R

object RateName {

    fun getRateDisplayName(rateName: String?): String {
        // Lowercasing makes matching case-insensitive: "NIGHT" matches and passes "night" to the
        // formatter, while null returns "".
        val lowercaseRate = (rateName?.toLowerCase() ?: "")
        return when {
            lowercaseRate == "night" -> SolmenixApplication.instance.getString(R.string.off_peak_formatter, lowercaseRate)
            lowercaseRate == "day" -> SolmenixApplication.instance.getString(R.string.on_peak_formatter, lowercaseRate)
            else -> rateName ?: ""
        }
    }
}
