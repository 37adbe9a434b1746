package com.solmenix.cxr.data.repositories

import com.solmenix.cxr.network.model.SolmenixError

/**
 * Failures that a repository finds itself, before or after a network call.
 */
enum class RepositoryError(override val message: String) : SolmenixError {
    BAD_DATA_ERROR("The response held no usable data"),
    NOT_SIGNED_IN_ERROR("No customer is signed in");

    override val type: String get() = name
    override val status: String? get() = null
    override val code: Int? get() = null
}
