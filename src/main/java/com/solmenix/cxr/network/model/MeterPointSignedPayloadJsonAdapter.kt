/*
 * Reads and writes MeterPointSignedPayload JSON with two required keys, "signature" and "data".
 * fromJson decodes the signature as a string and the data object as a map with untyped values,
 * then builds the payload once both have been seen; unknown keys are skipped. toJson writes the
 * two keys back in the same order and refuses a null payload.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * JsonAdapter for [MeterPointSignedPayload].
 */
public class MeterPointSignedPayloadJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MeterPointSignedPayload>() {
    private val options: JsonReader.Options = JsonReader.Options.of("signature", "data")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "signature")

    /**
     * Values are typed as Any, so Moshi's generic object handling applies: nested objects become
     * maps, arrays become lists, and every JSON number becomes a Double, so 5 reads back as 5.0.
     */
    private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Any::class.java), emptySet(), "data")

    public override fun toString(): String = "GeneratedJsonAdapter(MeterPointSignedPayload)"

    public override fun fromJson(reader: JsonReader): MeterPointSignedPayload {
        var signature: String? = null
        var data: Map<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> signature = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'signature' was null at ${reader.path}")
                // "data": null throws at once, but an empty object {} is accepted as an empty map.
                1 -> data = mapOfStringAnyAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'data' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The signature is checked first, so if both keys are absent, the error names 'signature'.
        return MeterPointSignedPayload(
            signature = signature ?: throw JsonDataException("Required property 'signature' missing at ${reader.path}"),
            data = data ?: throw JsonDataException("Required property 'data' missing at ${reader.path}")
        )
    }

    public override fun toJson(writer: JsonWriter, value: MeterPointSignedPayload?): Unit {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("signature")
        stringAdapter.toJson(writer, value.signature)
        writer.name("data")
        mapOfStringAnyAdapter.toJson(writer, value.data)
        writer.endObject()
    }
}
