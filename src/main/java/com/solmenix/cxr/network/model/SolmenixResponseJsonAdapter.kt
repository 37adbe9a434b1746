/*
 * Reads and writes the generic SolmenixResponse envelope, a JSON object with a data key of type T
 * and a string status key. The adapter for T is looked up from the first entry of types, so one
 * instance serves one concrete type argument. Missing keys leave data and status null, and unknown
 * keys are skipped.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

class SolmenixResponseJsonAdapter<T>(
    moshi: Moshi,
    types: Array<Type>,
) : JsonAdapter<SolmenixResponse<T>>() {
    private val options: JsonReader.Options = JsonReader.Options.of("data", "status")

    /**
     * types[0] must be the type argument for T; an empty array throws when the adapter is
     * constructed.
     */
    private val nullableTNullableAnyAdapter: JsonAdapter<T?> =
        moshi.adapter(types[0], emptySet(), "data")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "status")

    override fun fromJson(reader: JsonReader): SolmenixResponse<T> {
        var data: T? = null
        var status: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 ->
                    data = nullableTNullableAnyAdapter.fromJson(reader)
                1 -> status = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The cast is unchecked because T is erased at run time, so a missing or null data key
        // reaches the constructor as null.
        return SolmenixResponse<T>(
            data as T,
            status,
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value: SolmenixResponse<T>?,
    ) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        nullableTNullableAnyAdapter.toJson(writer, value.data)
        writer.name("status")
        nullableStringAdapter.toJson(writer, value.status)
        writer.endObject()
    }

    override fun toString(): String =
        "GeneratedJsonAdapter(SolmenixResponse)"
}
