/*
 * Builds a problem report from the caller's subject and description, adds a timestamp, the device
 * model, a fixed client app string and the stored customer number, and sends it through the API
 * using the network manager. If no customer is signed in, it fails at once with
 * NOT_SIGNED_IN_ERROR and makes no request.
 */
package com.solmenix.cxr.data.repositories.reportproblem

import android.os.Build

import com.solmenix.cxr.data.repositories.RepositoryError
import com.solmenix.cxr.data.storage.UserPreferences
import com.solmenix.cxr.network.NetworkManager
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.retrofit.SolmenixAPI
import com.solmenix.cxr.utils.NetworkDateFormatter

import java.util.Date

class StandardReportProblemRepository(
    private val userPreferences: UserPreferences,
    private val networkManager: NetworkManager,
    private val solmenixAPI: SolmenixAPI
) : ReportProblemRepository {

    override fun postReportProblem(
        subject: String,
        description: String,
        success: () -> Unit,
        failure: (error: SolmenixError) -> Unit
    ) {
        val dateString = NetworkDateFormatter.networkDateFormatter.format(Date())
        val deviceModel = Build.MODEL
        val params = userPreferences.customerId?.let {
            mutableMapOf(
                "subject" to subject,
                "description" to description,
                "timestamp" to dateString,
                "clientDevice" to deviceModel,
                "clientApp" to "com.example.onlineaccount 3.10.0",
                "customerNumber" to it
            ).apply {
                // accountNumber is added only when there is an active account that has a display
                // number; otherwise the key is left out rather than sent empty.
                userPreferences.activeAccount.value?.let { account ->
                    account.displayNumber?.let { this["accountNumber"] = it }
                }
            }
        } ?: return failure(RepositoryError.NOT_SIGNED_IN_ERROR)

        val request = solmenixAPI.postReportProblem(params)
        networkManager.enqueue(
            request,
            {
                // A reply whose data is null counts as BAD_DATA_ERROR. Because success takes no
                // argument, the data is checked but not passed on.
                it.data?.apply {
                    success()
                } ?: failure(RepositoryError.BAD_DATA_ERROR)
            },
            failure
        )
    }

}
