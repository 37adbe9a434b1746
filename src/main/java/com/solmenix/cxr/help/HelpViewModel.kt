/*
 * Holds the help list, a loading flag and the last error as LiveData, filled from HelpRepository
 * callbacks. Each load posts isLoading true, then posts either the items or the error, and after
 * that isLoading false. Because of this order, the result is posted before loading is marked
 * finished. postValue lets the callbacks run on any thread.
 */
package com.solmenix.cxr.help

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.data.repositories.help.HelpRepository
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.HelpContent
import com.solmenix.cxr.network.model.HelpSubject

class HelpViewModel(private val helpRepository: HelpRepository) : ViewModel() {
    val isLoading = MutableLiveData<Boolean>()
    val helpItems = MutableLiveData<List<HelpContent>>()
    val error = MutableLiveData<SolmenixError?>()

    fun loadData(context: Context, forceRefresh: Boolean = false) {
        isLoading.postValue(true)

        helpRepository.getHelp(
            context = context,
            forceRefresh = forceRefresh,
            success = {
                helpItems.postValue(it)
                isLoading.postValue(false)
            },
            failure = {
                error.postValue(it)
                isLoading.postValue(false)
            }
        )
    }

    /**
     * Passes straight through to the repository. It does not touch any of the LiveData fields.
     */
    fun loadCachedPage(subject: HelpSubject, context: Context): String? {
        return helpRepository.cachedWebpage(subject, context)
    }
}
