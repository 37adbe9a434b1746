/*
 * Reads and writes AgreementMeterPoint as a one-key JSON object. fromJson walks every key, stores
 * industryId through a nullable string adapter and skips all others, so missing or extra keys
 * still yield an object.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class AgreementMeterPointJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AgreementMeterPoint>() {

    private val options: JsonReader.Options = JsonReader.Options.of("industryId")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "industryId")

    /**
     * A JSON null or absent industryId gives null, and a repeated key keeps the last value.
     */
    override fun fromJson(reader: JsonReader): AgreementMeterPoint {
        var industryId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> industryId = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return AgreementMeterPoint(
            industryId = industryId
        )
    }

    override fun toJson(writer: JsonWriter, value: AgreementMeterPoint?) {
        // A null point throws here instead of writing JSON null; callers wanting null output use
        // the nullSafe wrapper the message names.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("industryId")
        nullableStringAdapter.toJson(writer, value.industryId)
        writer.endObject()
    }

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("AgreementMeterPoint").append(')')
    }
}
