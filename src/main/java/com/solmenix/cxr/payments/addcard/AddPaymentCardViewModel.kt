/*
 * Holds the add-card screen's billing addresses as LiveData: the account's standard address, a
 * user-entered alternative, and whichever one is selected. loadBillingAddress fills the standard
 * address or posts an error, and setSelectedAddress records a choice.
 */
package com.solmenix.cxr.payments.addcard

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.solmenix.cxr.data.repositories.customer.CustomerRepository
import com.solmenix.cxr.network.model.BillingAddress
import com.solmenix.cxr.network.model.SolmenixError

class AddPaymentCardViewModel(private val customerRepository: CustomerRepository) :
    ViewModel() {
    val standardBillingAddress = MutableLiveData<BillingAddress>()

    var newBillingAddress = MutableLiveData<BillingAddress>()

    var selectedBillingAddress = MutableLiveData<BillingAddress>()

    val errorData: MutableLiveData<SolmenixError?> = MutableLiveData()

    fun loadBillingAddress() {
        // On success it reads the address from the repository's account LiveData, not from the
        // callback's argument.
        customerRepository.getAccounts(
            true,
            success = {
                standardBillingAddress.postValue(customerRepository.accountLiveData.value?.displayBillingAddress)
            },
            failure = {
                errorData.postValue(it)
            }
        )
    }

    fun setSelectedAddress(address: BillingAddress) {
        // An address equal to the standard one is only marked selected and leaves any stored new
        // address untouched.
        if (address != standardBillingAddress.value) {
            newBillingAddress.postValue(address)
        }
        selectedBillingAddress.postValue(address)

    }

}
