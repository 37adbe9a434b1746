/*
 * Maps ReferAFriendResponse to and from a JSON object with Moshi, sharing one String adapter for
 * both fields. fromJson accepts keys in any order, skips unknown ones and throws JsonDataException
 * when customerId or code is null or absent. toJson always writes customerId first and then code.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ReferAFriendResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ReferAFriendResponse>() {
    /**
     * selectName returns 0 for customerId and 1 for code, which matches the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("customerId", "code")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "customerId")

    override fun fromJson(reader: JsonReader): ReferAFriendResponse {
        var customerId: String? = null
        var code: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> customerId =
                    stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'customerId' was null at " + reader.path)
                // A repeated key replaces the earlier value, so only the last one is kept.
                1 ->  code = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'code' was null at " + reader.path)
                -1 -> { // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For {"code":"x"} the loop ends with customerId still null, so this throws before code is
        // checked.
        if (customerId == null) {
            throw JsonDataException("Required property 'customerId' missing at " + reader.path)
        }
        if (code == null) {
            throw JsonDataException("Required property 'code' missing at " + reader.path)
        }
        return ReferAFriendResponse(
            customerId = customerId,
            code = code
        )
    }

    override fun toJson(writer: JsonWriter, value: ReferAFriendResponse?) {
        // Null is refused rather than written; nullSafe() wraps the adapter for nullable use.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("customerId")
        stringAdapter.toJson(writer, value.customerId)
        writer.name("code")
        stringAdapter.toJson(writer, value.code)
        writer.endObject()
    }

    /**
     * The capacity of 49 presizes the builder for the 42-character label.
     */
    override fun toString(): String = buildString(49) {
        append("GeneratedJsonAdapter(").append("ReferAFriendResponse").append(')')
    }
}
