/*
 * Reads and writes MeterPointReadsResponse JSON, whose only recognised key is "results". fromJson
 * hands the nested array to a list-of-lists adapter built once from the Moshi instance, which
 * decodes each element with Moshi's adapter for MeterPointRead. toJson mirrors this on the way
 * out.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * JsonAdapter for [MeterPointReadsResponse].
 */
public class MeterPointReadsResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MeterPointReadsResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("results")

    /**
     * Built from a parameterized type so Moshi sees List<List<MeterPointRead>>; an array such as
     * [[{..},{..}],[{..}]] decodes to two inner lists of sizes 2 and 1.
     */
    private val listOfListOfMeterPointReadAdapter: JsonAdapter<List<List<MeterPointRead>>> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
            Types.newParameterizedType(List::class.java, MeterPointRead::class.java)), emptySet(),
            "results")

    public override fun toString(): String = "GeneratedJsonAdapter(MeterPointReadsResponse)"

    public override fun fromJson(reader: JsonReader): MeterPointReadsResponse {
        var results: List<List<MeterPointRead>>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // "results": null throws here, whereas an absent key fails only after endObject;
                // any other key is skipped.
                0 -> results = listOfListOfMeterPointReadAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'results' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return MeterPointReadsResponse(
            results = results ?: throw JsonDataException("Required property 'results' missing at ${reader.path}")
        )
    }

    public override fun toJson(writer: JsonWriter, value: MeterPointReadsResponse?): Unit {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("results")
        // Inner lists are written as nested arrays, so their grouping is preserved.
        listOfListOfMeterPointReadAdapter.toJson(writer, value.results)
        writer.endObject()
    }
}
