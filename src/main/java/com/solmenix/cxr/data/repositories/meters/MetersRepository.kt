/*
 * Contract for reading and submitting meter-point reads and for listing agreement meter points.
 * Every call reports through a success or failure callback rather than returning a value, so
 * callers handle results there.
 */
package com.solmenix.cxr.data.repositories.meters

import com.solmenix.cxr.network.model.AgreementMeterPointsResponse
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.MeterPointReadsResponse
import com.solmenix.cxr.network.model.PostMeterReadSubmissionRequest

interface MetersRepository {
    fun getMeterReads(
            meterPointId: String,
            success: (meterPointReads: MeterPointReadsResponse) -> Unit,
            failure: (error: SolmenixError) -> Unit)

    fun postMeterReads(
            meterPointId: String,
            readingSubmissionRequest: PostMeterReadSubmissionRequest,
            success: () -> Unit,
            failure: (error: SolmenixError) -> Unit)

    /**
     * This overload takes no account id; the implementation uses the active account and fails when
     * none is set.
     */
    fun getAgreementMeterPoints(
            useCache: Boolean,
            includeExpired: Boolean,
            success: (agreementMeterPoints: AgreementMeterPointsResponse) -> Unit,
            failure: (error: SolmenixError) -> Unit)

    /**
     * useCache lets a stored copy answer before the network. Passing false for includeExpired
     * drops points whose end date has passed.
     */
    fun getAgreementMeterPoints(
            accountId: String,
            useCache: Boolean,
            includeExpired: Boolean,
            success: (agreementMeterPoints: AgreementMeterPointsResponse) -> Unit,
            failure: (error: SolmenixError) -> Unit)
}
