/*
 * Converts PaymentProductTopUpStatus to and from a JSON object with two required boolean fields
 * using Moshi. fromJson matches each key by its position in options and reads values through one
 * shared boolean adapter. It builds the object only after endObject, once both fields have been
 * seen. toJson always writes both names in a fixed order.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PaymentProductTopUpStatusJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PaymentProductTopUpStatus>() {
    /**
     * Positions 0 and 1 here select the when branches in fromJson, so reordering these names would
     * swap the two fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("isSuccessful", "isRefunded")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "isSuccessful")

    override fun toString(): String = "GeneratedJsonAdapter(PaymentProductTopUpStatus)"

    override fun fromJson(reader: JsonReader): PaymentProductTopUpStatus {
        // These stay null until their key is read, so null after the loop means the key was
        // absent.
        var isSuccessful: Boolean? = null
        var isRefunded: Boolean? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for any name not in options, so an extra key is skipped
            // instead of failing the parse.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null fails here straight away, separately from a missing
                    // key, which fails only after the loop; if a key repeats, its last value wins.
                    isSuccessful = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'isSuccessful' was null at " + reader.path
                    )
                }
                1 -> {
                    isRefunded = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'isRefunded' was null at " + reader.path
                    )
                }
            }
        }
        reader.endObject()
        return PaymentProductTopUpStatus(
            isSuccessful = isSuccessful ?: throw JsonDataException(
                "Required property 'isSuccessful' missing at " + reader.path),
            isRefunded = isRefunded ?: throw JsonDataException(
                "Required property 'isRefunded' missing at " + reader.path)
        )
    }

    override fun toJson(writer: JsonWriter, value: PaymentProductTopUpStatus?) {
        // Writing a null status is rejected; callers that need null output must wrap the adapter
        // with nullSafe.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("isSuccessful")
        booleanAdapter.toJson(writer, value.isSuccessful)
        writer.name("isRefunded")
        booleanAdapter.toJson(writer, value.isRefunded)
        writer.endObject()
    }
}
