/*
 * Holds up to three optional phone numbers and converts them to and from a list of typed pairs:
 * toList drops null or empty numbers, and from rebuilds the object from such a list.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class PhoneNumbers(
    @Json(name = "home")
    val home: String?,
    @Json(name = "mobile")
    val mobile: String?,
    @Json(name = "work")
    val work: String?
) : Serializable {
    fun toList(): List<Pair<NumberType, String>> =
        listOf(NumberType.HOME to (home ?: ""),
            NumberType.MOBILE to (mobile ?: ""),
            NumberType.WORK to (work ?: ""))
            .filter { it.second.isNotEmpty() }

    companion object {
        fun from(numbers: List<Pair<NumberType, String>>): PhoneNumbers {
            // If a type appears twice, toMap keeps the later pair; a type not in the list becomes
            // null.
            val m = numbers.toMap()
            return PhoneNumbers(m[NumberType.HOME], m[NumberType.MOBILE], m[NumberType.WORK])
        }
    }
}
