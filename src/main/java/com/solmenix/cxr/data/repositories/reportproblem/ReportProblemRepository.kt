/*
 * Declares the callback contract for sending a problem report with a subject and description.
 */
package com.solmenix.cxr.data.repositories.reportproblem

import com.solmenix.cxr.network.model.SolmenixError

interface ReportProblemRepository {
    fun postReportProblem(
        subject: String,
        description: String,
        success: () -> Unit,
        failure: (error: SolmenixError) -> Unit
    )
}
