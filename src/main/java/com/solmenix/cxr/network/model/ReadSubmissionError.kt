/*
 * Carries the per-read errors of a rejected submission as a SolmenixError with a fixed message,
 * status, type and code 400.
 */
package com.solmenix.cxr.network.model

class ReadSubmissionError(
    val errors: Array<ReadError>
) : SolmenixError {
    override val message = "Read submission error"
    override val status = "read_submission_error"
    override val code = 400
    override val type = "read_submission_error"
}
