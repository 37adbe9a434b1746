/*
 * Error model whose constructor defaults fill in any field the JSON leaves out; Moshi builds its
 * adapter from the annotation.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UnknownError(
    override val message: String = "an unknown error occured",
    override val status: String? = "unknown",
    override val code: Int? = 0,
    override val type: String? = null,
) : SolmenixError
