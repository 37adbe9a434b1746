/*
 * Reads and writes PostMeterReadSubmissionRequest as JSON with Moshi. Only submissionClient is
 * required: fromJson fails if it is null or absent, while source, date and reads may be missing or
 * null. Keys are matched by their position in options, unknown keys are skipped, and the object is
 * built after endObject. toJson writes all four names in a fixed order, nulls included.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class PostMeterReadSubmissionRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PostMeterReadSubmissionRequest>() {
    /**
     * This order defines indices 0 to 3, which the when branches in fromJson rely on.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("source", "submissionClient",
            "date", "reads")

    /**
     * Shared by source and date, since both are nullable strings.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "source")

    /**
     * Used only for submissionClient; fromJson still checks its result for null.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "submissionClient")

    /**
     * The parameterized List<PostRead> type lets Moshi resolve an element adapter for PostRead, so
     * each read is converted through it.
     */
    private val nullableListOfPostReadAdapter: JsonAdapter<List<PostRead>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, PostRead::class.java),
            emptySet(), "reads")

    override fun toString(): String = "GeneratedJsonAdapter(PostMeterReadSubmissionRequest)"

    override fun fromJson(reader: JsonReader): PostMeterReadSubmissionRequest {
        // Each local stays null until its key is seen; only submissionClient is checked for null
        // after the loop.
        var source: String? = null
        var submissionClient: String? = null
        var date: String? = null
        var reads: List<PostRead>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> source = nullableStringAdapter.fromJson(reader)
                // A JSON null for submissionClient fails here at once, while a missing key is
                // caught when the object is built.
                1 -> submissionClient = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'submissionClient' was null at " + reader.path)
                2 -> date = nullableStringAdapter.fromJson(reader)
                3 -> reads = nullableListOfPostReadAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // These positional arguments must follow the constructor order source, submissionClient,
        // date, reads, or fields would be swapped.
        return PostMeterReadSubmissionRequest(
            source,
            submissionClient ?: throw JsonDataException(
                "Required property 'submissionClient' missing at " + reader.path),
            date,
            reads
        )
    }

    override fun toJson(writer: JsonWriter, value: PostMeterReadSubmissionRequest?) {
        // A null request is rejected; wrap the adapter with nullSafe to write null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("source")
        nullableStringAdapter.toJson(writer, value.source)
        writer.name("submissionClient")
        stringAdapter.toJson(writer, value.submissionClient)
        writer.name("date")
        nullableStringAdapter.toJson(writer, value.date)
        writer.name("reads")
        // A null reads list is written as JSON null rather than left out.
        nullableListOfPostReadAdapter.toJson(writer, value.reads)
        writer.endObject()
    }
}
