/*
 * Reads and writes a MigrationStatusResponse as a JSON object whose only recognised key is
 * migratedStatus. The integer goes through Moshi's primitive int adapter. Both an explicit null
 * and a missing key fail with JsonDataException rather than producing a default.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class MigrationStatusResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<MigrationStatusResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("migratedStatus")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
        "migratedStatus")

    /**
     * For {"migratedStatus": 2, "extra": true}, the extra key is skipped and the result holds 2.
     * For {}, the loop ends with the variable still null, and the required-property error is
     * thrown after endObject.
     */
    override fun fromJson(reader: JsonReader): MigrationStatusResponse {
        var migratedStatus: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> migratedStatus = intAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'migratedStatus' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return MigrationStatusResponse(migratedStatus =
            migratedStatus ?: throw JsonDataException("Required property 'migratedStatus' missing at ${reader.path}")
        )
    }

    /**
     * Output is always a one-key object of the form {"migratedStatus": n}.
     */
    override fun toJson(writer: JsonWriter, value: MigrationStatusResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("migratedStatus")
        intAdapter.toJson(writer, value.migratedStatus)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(MigrationStatusResponse)"
}
