/*
 * Reads and writes BillLocationResponse as a JSON object with a single optional location key, and
 * ignores any other keys when reading.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException

class BillLocationResponseJsonAdapter(moshi: Moshi) :
        JsonAdapter<BillLocationResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("location")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "location")

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): BillLocationResponse {
        var location: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Index 0 is location. Any other name returns -1 and is skipped along with its value,
            // so {"location":"x","extra":1} yields location "x".
            when (reader.selectName(this.options)) {
            -1 -> {
                reader.skipName()
                reader.skipValue()
            }
            0 -> location = this.nullableStringAdapter.fromJson(reader)
        }
        }
        reader.endObject()
        // No field is required, so an empty object {} produces a response whose location is null.
        return BillLocationResponse(
                location = location)
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: BillLocationResponse?) {
        // A null response is refused rather than written as JSON null; wrap the adapter with
        // nullSafe() to allow it.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            writer.beginObject()
            writer.name("location")
            this.nullableStringAdapter.toJson(writer, value.location)
            writer.endObject()
        }
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(BillLocationResponse)"
    }
}
