/*
 * Holds the draft number and its type for the change-number screen, then builds a new set of phone
 * numbers from the customer's cached numbers and sends it through the user repository. Callers set
 * number, selectedType and editingType before calling addContactNumber or removeNumber, and both
 * of those funnel into changeContactNumbers. Progress is posted to isUpdating, and the result is
 * posted once to updateFinished: null on success, the error on failure.
 */
package com.solmenix.cxr.yourprofile.contactnumber

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.solmenix.cxr.data.repositories.customer.CustomerRepository
import com.solmenix.cxr.data.repositories.user.UserRepository
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.GenericError
import com.solmenix.cxr.network.model.NumberType
import com.solmenix.cxr.network.model.PhoneNumbers
import com.solmenix.cxr.utils.SingleLiveEvent

class ChangeContactNumberViewModel(private val userRepository: UserRepository, private val customerRepository: CustomerRepository) : ViewModel() {

    val isUpdating = MutableLiveData<Boolean>()
    val updateFinished = SingleLiveEvent<SolmenixError?>()

    var number: String = ""
    var selectedType: NumberType? = null
    /**
     * The type whose existing entry is replaced or dropped; while null, the filters below keep
     * every entry.
     */
    var editingType: NumberType? = null

    fun addContactNumber() {
        if (number.isNotEmpty()) {
            selectedType?.let {
                val existingNumbers =
                    customerRepository.customer
                        ?.phoneNumbers
                        ?.toList()
                        ?.filter { pair -> pair.first != editingType }
                        .orEmpty()
                val updatedNumbers = existingNumbers + (it to number)
                changeContactNumbers(PhoneNumbers.from(updatedNumbers))
            } ?: updateFinished.postValue(GenericError("no type selected", ""))

        } else {
            // An empty number is rejected here, before the type is checked.
            updateFinished.postValue(GenericError("invalid number", "invalid-number"))
        }
    }

    fun removeNumber() {
        customerRepository.customer?.phoneNumbers
            ?.toList()
            ?.filter { pair -> pair.first != editingType }
            ?.let {
                // If the customer or the built numbers are null, nothing is sent and no event is
                // posted.
                PhoneNumbers.from(it)?.let { numbers -> changeContactNumbers(numbers) }
            }

    }


    private fun changeContactNumbers(numbers: PhoneNumbers) {
        isUpdating.postValue(true)

        userRepository.changeContactNumber(numbers,
            success = {
                updateFinished.postValue(null)
            },
            failure = {
                isUpdating.postValue(false)
                updateFinished.postValue(it)
            })
    }
}
