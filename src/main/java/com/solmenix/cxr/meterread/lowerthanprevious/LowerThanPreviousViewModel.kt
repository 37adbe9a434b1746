/*
 * Records which reason the user gave for a reading lower than the previous one, then submits the
 * reading through the meters repository. Progress, success and errors are reported through
 * LiveData fields that the screen observes. getOverrideReason stores the reason and message in
 * fields that submitMeterReading reads later for analytics. Calling it first is therefore what
 * gives the submit-read event its reason. Help content is looked up separately with a fixed
 * identifier.
 */
package com.solmenix.cxr.meterread.lowerthanprevious

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.data.repositories.help.HelpRepository
import com.solmenix.cxr.data.repositories.meters.MetersRepository
import com.solmenix.cxr.meterread.FuelType
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.HelpSubject
import com.solmenix.cxr.network.model.LowerThanPreviousReasons
import com.solmenix.cxr.network.model.MeterReadSubmission
import com.solmenix.cxr.network.model.OverrideReason
import com.solmenix.cxr.network.model.OverrideTypes
import com.solmenix.cxr.network.model.ReasonsValues

class LowerThanPreviousViewModel(
    private val metersRepository: MetersRepository,
    private val helpRepository: HelpRepository,
    private val analytics: AppAnalytics
) : ViewModel() {

    companion object {
        /**
         * Identifier passed to the help repository by getHelpPage.
         */
        const val helpId = 1002
    }

    /**
     * Starts false, becomes true when a submission begins and returns to false on success, on
     * error, and when no industry id is present.
     */
    val meterReadingSubmitting = MutableLiveData(false)
    val meterReadingSubmitted = MutableLiveData<Boolean>()
    val meterReadingSubmitError = MutableLiveData<SolmenixError>()
    /**
     * Both fields stay null until getOverrideReason runs, and while overrideReason is null no
     * submit-read event is tracked.
     */
    private var overrideMessage: String? = null
    private var overrideReason: ReasonsValues? = null

    /**
     * Returns a one-element list. For example, OTHER with message "x" keeps "x", while any reason
     * outside OTHER and INCORRECT_READING stores a null message.
     */
    fun getOverrideReason(reasonValue: ReasonsValues, message: String?): List<OverrideReason> {
        overrideReason = reasonValue
        // a free-text message is only kept for reasons that take one
        overrideMessage =
            if (reasonValue == LowerThanPreviousReasons.OTHER || reasonValue == LowerThanPreviousReasons.INCORRECT_READING) {
                message
            } else {
                null
            }
        return listOf(
            OverrideReason.from(
                OverrideTypes.LOWER_THAN_PREVIOUS,
                reasonValue,
                overrideMessage
            )
        )
    }

    /**
     * postValue lets the callbacks update state from any thread. Each outcome clears the
     * submitting flag before it posts a result.
     */
    fun submitMeterReading(meterReadSubmission: MeterReadSubmission) {
        overrideReason?.let {
            analytics.trackEvent(AnalyticsEvent.MeterRead.LowerThanPreviousSubmitRead(it.value, overrideMessage))
        }

        val detailedMeter = meterReadSubmission.detailedMeter
        meterReadingSubmitting.postValue(true)
        // When meterPointIndustryId is null, no request is sent and the loading state ends.
        detailedMeter.meterPointIndustryId?.let {
            metersRepository.postMeterReads(
                it,
                meterReadSubmission.request,
                {
                    meterReadingSubmitting.postValue(false)
                    meterReadingSubmitted.postValue(true)
                    analytics.trackEvent(AnalyticsEvent.MeterRead.LowerThanPreviousSubmitSuccess(detailedMeter.fuelType ?: FuelType.UNKNOWN))
                },
                { error: SolmenixError ->
                    analytics.trackEvent(AnalyticsEvent.MeterRead.LowerThanPreviousOverrideReasonError(), error)
                    meterReadingSubmitting.postValue(false)
                    meterReadingSubmitError.postValue(error)
                }
            )
        } ?: meterReadingSubmitting.postValue(false)
    }

   /**
    * Returns the first subject whose name contains "standing charge", matched case-sensitively. It
    * returns null when the content, its subjects or a match is absent.
    */
   fun getHelpPage(context: Context): HelpSubject? {
        return helpRepository.getHelpContent(helpId, context)?.subjects?.find {
            it.name?.contains("standing charge") == true
        }
    }
}
