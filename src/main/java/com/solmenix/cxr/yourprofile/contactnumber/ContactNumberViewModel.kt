/*
 * Gives the contact number screen the customer's phone numbers through LiveData, reports fetch
 * failures as one-shot events, and works out which number types are still free.
 */
package com.solmenix.cxr.yourprofile.contactnumber

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.data.repositories.customer.CustomerRepository
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.NumberType
import com.solmenix.cxr.network.model.PhoneNumbers
import com.solmenix.cxr.utils.SingleLiveEvent

class ContactNumberViewModel(private val customerRepository: CustomerRepository) : ViewModel() {
    val contactNumbers = MutableLiveData<PhoneNumbers>()
    val dataError: SingleLiveEvent<SolmenixError> = SingleLiveEvent()
    var isLoading = MutableLiveData<Boolean>(false)

    /**
     * Posts the cached customer's numbers at once, then fetches again, so observers may receive
     * two values.
     */
    fun loadContactNumbers() {
        customerRepository.customer?.let {
            contactNumbers.postValue(it.phoneNumbers)
        }
        customerRepository.getCustomer({
            contactNumbers.postValue(it.phoneNumbers)
        }, { error -> dataError.postValue(error) })
    }

    /**
     * With no cached customer, every type counts as unused; otherwise types already held are
     * dropped, keeping declaration order.
     */
    fun unusedNumberTypes(): List<NumberType> {
        val usedTypes = customerRepository.customer?.phoneNumbers?.toList()?.map { it.first } ?: listOf()
        return NumberType.values().filter { !usedTypes.contains(it) }
    }
}
