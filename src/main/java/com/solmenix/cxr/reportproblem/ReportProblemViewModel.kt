/*
 * Holds a problem report's subject and description and sends them through the repository. Progress
 * and outcome go out as LiveData: isLoading around the request, then either requestSuccess or
 * requestError.
 */
package com.solmenix.cxr.reportproblem

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.data.repositories.customer.CustomerRepository
import com.solmenix.cxr.data.repositories.reportproblem.ReportProblemRepository
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.utils.SingleLiveEvent

class ReportProblemViewModel(
    private val reportProblemRepository: ReportProblemRepository,
    private val analytics: AppAnalytics,
    private val customerRepository: CustomerRepository,
) :
    ViewModel() {

    /**
     * Both fields are read only when sendMessage runs, so the form must set them before calling
     * it.
     */
    var subject: String = ""
    var description: String = ""
    var isLoading = MutableLiveData(false)
    var requestError = SingleLiveEvent<SolmenixError>()
    var requestSuccess = SingleLiveEvent<Boolean>()

    fun getCustomer() = customerRepository.customer

    fun sendMessage() {
        // postValue, not setValue, lets the repository callbacks update state from any thread.
        isLoading.postValue(true)

        reportProblemRepository.postReportProblem(subject,
            description,
            success = {
                isLoading.postValue(false)
                requestSuccess.postValue(true)
            },
            failure = {
                analytics.trackEvent(AnalyticsEvent.Help.SubmitReportProblemError(), it)
                isLoading.postValue(false)
                requestError.postValue(it)
            })
    }
}
