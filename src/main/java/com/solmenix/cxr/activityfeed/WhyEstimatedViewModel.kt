/*
 * Gives the why-estimated screen its help content by asking HelpRepository for the fixed
 * meterReadHelpId with the caller's context, returning its result, null included, unchanged.
 */
package com.solmenix.cxr.activityfeed

import android.content.Context
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.data.repositories.help.HelpRepository
import com.solmenix.cxr.network.model.HelpContent

class WhyEstimatedViewModel(
    private val helpRepository: HelpRepository
) : ViewModel() {

    companion object {
        private const val meterReadHelpId = 1001
    }

    fun getHelpContent(context: Context): HelpContent? {
        return helpRepository.getHelpContent(meterReadHelpId, context)
    }
}
