/*
 * Reads and writes GenericError as a JSON object with the keys message, status, code and type,
 * each optional and nullable. fromJson starts each local at the same default the data class
 * declares and overwrites it only for keys that are present. Unknown keys are skipped, so
 * {"code":404} yields message null, status "", code 404 and type null. toJson writes all four keys
 * in a fixed order.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GenericErrorJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GenericError>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("message", "status", "code", "type")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "message")

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "code")

    override fun fromJson(reader: JsonReader): GenericError {
        var message: String? = null
        // An explicit JSON null replaces this default with null rather than keeping it, because
        // the nullable adapter's result is assigned as it is.
        var status: String? = ""
        var code: Int? = 0
        var type: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> message = nullableStringAdapter.fromJson(reader)
                1 -> status = nullableStringAdapter.fromJson(reader)
                2 -> code = nullableIntAdapter.fromJson(reader)
                3 -> type = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All four values are passed by position, so the data class's own defaults never apply
        // here; the locals above supply them instead.
        return GenericError(
            message,
            status,
            code,
            type,
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value: GenericError?,
    ) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("message")
        nullableStringAdapter.toJson(writer, value.message)
        writer.name("status")
        nullableStringAdapter.toJson(writer, value.status)
        writer.name("code")
        nullableIntAdapter.toJson(writer, value.code)
        writer.name("type")
        nullableStringAdapter.toJson(writer, value.type)
        writer.endObject()
    }

    override fun toString(): String =
        "GeneratedJsonAdapter(GenericError)"
}
