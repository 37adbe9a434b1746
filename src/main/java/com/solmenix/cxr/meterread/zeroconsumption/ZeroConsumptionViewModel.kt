/*
 * Holds the state for submitting a zero-consumption meter read. getOverrideReason stores the
 * chosen reason and message and builds the override list for the request. submitMeterReading then
 * records that reason in analytics, posts the read through the meters repository, and reports
 * progress, success and failure through three LiveData fields. getOverrideReason should be called
 * before submitting, or no reason event is tracked. getHelpPage is separate and finds the standing
 * charge help subject.
 */
package com.solmenix.cxr.meterread.zeroconsumption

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
import com.solmenix.cxr.network.model.MeterReadSubmission
import com.solmenix.cxr.network.model.OverrideReason
import com.solmenix.cxr.network.model.OverrideTypes
import com.solmenix.cxr.network.model.ReasonsValues
import com.solmenix.cxr.network.model.ZeroConsumptionReasons

class ZeroConsumptionViewModel(
    private val metersRepository: MetersRepository,
    private val helpRepository: HelpRepository,
    private val analytics: AppAnalytics
) :
    ViewModel() {

    /**
     * Both fields stay null until getOverrideReason runs, and they are only read for analytics in
     * submitMeterReading.
     */
    private var overrideReason: ReasonsValues? = null
    private var overrideMessage: String? = null

    companion object {
        /**
         * The help content id passed to the help repository when looking up the standing charge
         * subject.
         */
        const val helpId = 1002
    }

    /**
     * This is true while a request is in flight and starts as false. postValue means updates
     * arrive asynchronously on the main thread.
     */
    val meterReadingSubmitting = MutableLiveData(false)
    val meterReadingSubmitted = MutableLiveData<Boolean>()
    val meterReadingSubmitError = MutableLiveData<SolmenixError>()

    fun getOverrideReason(reasonValue: ReasonsValues, message: String?): List<OverrideReason> {
        overrideReason = reasonValue
        // The free-text message is only sent for the "other" reason
        val reasonMessage = if (reasonValue == ZeroConsumptionReasons.OTHER) message else null
        // For example, OTHER with "away" keeps "away". Any other reason with a message stores and
        // sends null.
        overrideMessage = reasonMessage
        return listOf(OverrideReason.from(OverrideTypes.ZERO_CONSUMPTION, reasonValue, reasonMessage))
    }

    fun submitMeterReading(meterReadSubmission: MeterReadSubmission) {
        // The reason event is skipped if no reason has been chosen yet.
        overrideReason?.also { reason ->
            analytics.trackEvent(
                AnalyticsEvent.MeterRead.SubmitReason(
                    reason.value,
                    overrideMessage
                )
            )
        }

        val meter = meterReadSubmission.detailedMeter
        meterReadingSubmitting.postValue(true)
        val meterPointIndustryId = meter.meterPointIndustryId
        // Without an industry id, no request is made and neither the submitted nor the error field
        // changes. Only the submitting flag is reset.
        if (meterPointIndustryId != null) {
            metersRepository.postMeterReads(
                meterPointIndustryId,
                meterReadSubmission.request,
                {
                    // The success callback clears the submitting flag, marks the read as
                    // submitted, and logs the fuel type, using UNKNOWN when it is null.
                    meterReadingSubmitting.postValue(false)
                    meterReadingSubmitted.postValue(true)
                    analytics.trackEvent(
                        AnalyticsEvent.MeterRead.SuccessOverrideReasonSubmission(
                            meter.fuelType
                                ?: FuelType.UNKNOWN
                        )
                    )
                },
                { solmenixError ->
                    analytics.trackEvent(
                        AnalyticsEvent.MeterRead.ZeroConsumptionOverrideReasonError(),
                        solmenixError
                    )
                    // On failure, the flag is cleared and the error is exposed, so the UI can stop
                    // its progress state and show the error.
                    meterReadingSubmitting.postValue(false)
                    meterReadingSubmitError.postValue(solmenixError)
                })
        } else {
            meterReadingSubmitting.postValue(false)
        }
    }

    fun getHelpPage(context: Context): HelpSubject? {
        return helpRepository.getHelpContent(helpId, context)
            ?.subjects
            ?.firstOrNull {
                // The match is case-sensitive and only the first matching subject is returned. A
                // null name counts as no match, and the result is null when the repository returns
                // no content.
                it.name?.contains("standing charge") ?: false
            }
    }
}
