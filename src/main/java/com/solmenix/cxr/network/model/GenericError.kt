/*
 * Error payload whose fields are all nullable, with defaults for status, code and type.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GenericError(
    override val message: String?,
    override val status: String? = "",
    override val code: Int? = 0,
    override val type: String? = null,
) : SolmenixError
