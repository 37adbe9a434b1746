/*
 * Backs a postcode lookup and a manual address form. lookUpAddress strips spaces from
 * postCodeLookUp, queries the repository and posts either the address list or an error, logging
 * success or failure to analytics. Setting any of the three manual fields revalidates the form, so
 * isFormValid follows whether all three are non-empty.
 */
package com.solmenix.cxr.payments.addcard

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.data.repositories.RepositoryError
import com.solmenix.cxr.data.repositories.addresslookup.AddressLookupRepository
import com.solmenix.cxr.network.model.Address
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.utils.SingleLiveEvent

class AddressLookUpViewModel(
    private val addressLookupRepository: AddressLookupRepository,
    private val analytics: AppAnalytics
) :
    ViewModel() {
    /**
     * Not validated here; only read by lookUpAddress.
     */
    var postCodeLookUp: String = ""

    var addressOne: String = ""
        set(value) {
            field = value
            validateForm()
        }
    var addressTown: String = ""
        set(value) {
            field = value
            validateForm()
        }
    var addressPostcode: String = ""
        set(value) {
            field = value
            validateForm()
        }

    var addressLookUpList: MutableLiveData<List<Address>> = MutableLiveData()
    var addressLookUpError: SingleLiveEvent<SolmenixError> = SingleLiveEvent()
    var isFormValid: MutableLiveData<Boolean> = MutableLiveData(false)

    fun lookUpAddress() {
        analytics.trackEvent(AnalyticsEvent.Payment.SelectPostcodeLookUp())

        // Only spaces are removed, so "AB1 2CD" is sent as "AB12CD" while tabs or other whitespace
        // stay.
        addressLookupRepository.lookupAddress(
            postCodeLookUp.replace(" ", ""), success = {
                if (it.isNotEmpty()) {
                    logAnalytics(true)
                    addressLookUpList.postValue(it)
                } else {
                    // An empty result counts as a failure reported as bad data, so the list
                    // LiveData only receives non-empty lists.
                    val error = RepositoryError.BAD_DATA_ERROR
                    logAnalytics(false, error)
                    addressLookUpError.postValue(error)
                }
            }, failure = {
                logAnalytics(false, it)
                addressLookUpError.postValue(it)
            }
        )
    }

    private fun logAnalytics(success: Boolean, error: SolmenixError? = null) {
        val analyticsEvent = if (success) {
            AnalyticsEvent.Payment.LookupPostcodeSuccess()
        } else {
            AnalyticsEvent.Payment.LookupPostcodeFailure()
        }
        // Failures pass their error along with the event, while successes send the event alone.
        if (success)
            analytics.trackEvent(analyticsEvent)
        else
            analytics.trackEvent(analyticsEvent, error)

    }


    /**
     * Uses postValue, so the new state reaches observers asynchronously, and a field holding only
     * spaces still counts as filled.
     */
    private fun validateForm() {
        isFormValid.postValue(
            addressOne.isNotEmpty() &&
                    addressTown.isNotEmpty() &&
                    addressPostcode.isNotEmpty()
        )
    }
}
