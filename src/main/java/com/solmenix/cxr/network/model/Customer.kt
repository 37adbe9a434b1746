/*
 * Customer record decoded from JSON where only "id" is required. The property classType maps to
 * the JSON key "class".
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Customer(
    @Json(name = "id") val id: String,
    @Json(name = "class") val classType: String?,
    @Json(name = "dateOfBirth") val dateOfBirth: String?,
    @Json(name = "displayNumber") val displayNumber: String?,
    @Json(name = "emailAddress") val emailAddress: String?,
    @Json(name = "firstNames") val firstNames: String?,
    @Json(name = "lastNames") val lastNames: String?,
    @Json(name = "salutation") val salutation: String?,
    @Json(name = "isDeceased") val isDeceased: Boolean?,
    @Json(name = "marketingOptIn") val marketingOptIn: Boolean?,
    @Json(name = "phoneNumbers") val phoneNumbers: PhoneNumbers?
) {
    /**
     * Joins salutation, first names and last names with single spaces, dropping null or empty
     * parts. For example, a null salutation, firstNames "Ann" and lastNames "Lee" give "Ann Lee",
     * and if all three are missing the result is an empty string.
     */
    val fullName: String
        get() = listOf(salutation, firstNames, lastNames)
            .filterNot { it.isNullOrEmpty() }
            .joinToString(" ")
}
