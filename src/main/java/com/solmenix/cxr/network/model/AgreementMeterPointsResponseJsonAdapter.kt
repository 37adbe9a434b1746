/*
 * Converts AgreementMeterPointsResponse to and from JSON, with results as its one required key.
 * fromJson keeps results in a nullable local during the key loop. It builds the object only after
 * checking that the local was filled, so a missing key and a null value both fail.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

internal class AgreementMeterPointsResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AgreementMeterPointsResponse>() {

    private val options: JsonReader.Options = JsonReader.Options.of("results")

    private val listOfMeterPointAdapter: JsonAdapter<List<MeterPoint>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, MeterPoint::class.java), emptySet(),
        "results")

    override fun fromJson(reader: JsonReader): AgreementMeterPointsResponse {
        var results: List<MeterPoint>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit "results": null fails at once, with the reader path such as
                // $.results in the message.
                0 -> results = listOfMeterPointAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'results' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return AgreementMeterPointsResponse(
            results = results ?: throw JsonDataException("Required property 'results' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: AgreementMeterPointsResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("results")
        // results cannot be null here, so the list adapter always receives a value.
        listOfMeterPointAdapter.toJson(writer, value.results)
        writer.endObject()
    }

    override fun toString(): String = buildString(54) {
        append("GeneratedJsonAdapter(").append("AgreementMeterPointsResponse").append(')')
    }
}
