/*
 * Loads a customer's refer-a-friend code and the referral config in parallel on the IO dispatcher,
 * then merges them into one SpreadTheWordData posted to offerData. Each fetch turns a
 * callback-based repository call into a suspend function that returns null on failure and posts
 * the error. offerData is posted only when both fetches succeed. isLoading is set true before the
 * work starts and false after both results arrive.
 */
package com.solmenix.cxr.spreadtheword

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.solmenix.cxr.data.repositories.customer.CustomerRepository
import com.solmenix.cxr.data.repositories.spreadtheword.SpreadTheWordRepository
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.ReferAFriendConfigResponse
import com.solmenix.cxr.network.model.ReferAFriendResponse

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class SpreadTheWordViewModel (private val spreadTheWordRepository: SpreadTheWordRepository, customerRepository: CustomerRepository) : ViewModel() {

    // The "solmenix.server" setting (see NetworkDependencyInjectionModule) points this at that server too.
    val ImageURLPrefix: String = (System.getProperty("solmenix.server") ?: "https://api.energy.example/") + "refer-a-friend/v1/"

    val offerData = MutableLiveData<SpreadTheWordData>()
    val error = MutableLiveData<SolmenixError>()
    val isLoading = MutableLiveData<Boolean>(false)

    /**
     * Read once at construction, which throws if no customer id is stored; getCode sends this id
     * with each request.
     */
    var customerId: String = customerRepository.customerId ?: throw IllegalStateException("No CustomerId is currently stored")


    fun load() {
        // postValue is used here and below because the work finishes on an IO thread, not the main
        // thread.
        isLoading.postValue(true)
        CoroutineScope(Dispatchers.IO).launch {
            val codeTask = async{ getCode() }
            val configTask = async { getConfig() }

            val code = codeTask.await()
            val config = configTask.await()

            // If either fetch fails, nothing is posted to offerData, but isLoading is still reset
            // below.
            if(code != null && config != null){
                offerData.postValue(
                    SpreadTheWordData(
                        config.text,
                        ImageURLPrefix + config.image,
                        config.termsAndConditions,
                        config.referral +"/code=" + code.code,
                        code.code
                    )
                )
            }

            isLoading.postValue(false)

        }
    }


    // On failure the coroutine resumes with null and the error is posted
    internal suspend fun getCode(): ReferAFriendResponse? = suspendCoroutine { cont ->
        spreadTheWordRepository.getReferAFriend(customerId, false, success = { response ->
            cont.resume(response)
        }, failure = {
            cont.resume(null)
            error.postValue(it)
        })
    }

    /**
     * Same callback-to-coroutine pattern as getCode, with no customer id.
     */
    internal suspend fun getConfig(): ReferAFriendConfigResponse? = suspendCoroutine { cont ->
        spreadTheWordRepository.getReferAFriendConfig(success = { response ->
            cont.resume(response)
        }, failure = {
            cont.resume(null)
            error.postValue(it)
        })
    }


    /**
     * Flattened view state built only by load.
     */
    data class SpreadTheWordData(val offerText: String, val affiliateImage: String, val termsAndConditionsURL: String, val referralURL: String, val code: String)
}
