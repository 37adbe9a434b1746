/*
 * Converts a BillActivityPayload to and from one JSON object through Moshi, using per-type value
 * adapters fetched from the Moshi instance when the adapter is constructed. fromJson accepts the
 * keys in any order, ignores unknown ones, and checks the required fields only after the whole
 * object has been read. toJson writes all seven keys in a fixed order. The same Boolean adapter
 * serves isFinal and isRevised, and the same nullable Date adapter serves periodFrom and periodTo.
 */
package com.solmenix.cxr.data.repositories.activityfeed

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.util.Date

internal class BillActivityPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<BillActivityPayload>() {
    /**
     * The position of each name is the index that selectName returns, and fromJson's branches 0 to
     * 6 depend on it, so reordering this list would send values into the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("date", "isFinal", "isRevised",
            "grossAmount", "displayNumber", "periodFrom", "periodTo")

    /**
     * How a date looks in the JSON depends entirely on whichever Date adapter this Moshi instance
     * supplies.
     */
    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
            "date")

    /**
     * The third argument only names a field for lookup context, and this one adapter is also used
     * for isRevised.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "isFinal")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
            emptySet(), "grossAmount")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "displayNumber")

    /**
     * This looks up the same Date type as dateAdapter, so it behaves as nullable only because
     * callers leave null results unchecked.
     */
    private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter(Date::class.java, emptySet(),
            "periodFrom")

    override fun fromJson(reader: JsonReader): BillActivityPayload? {
        // Every local starts as null so that, once the loop ends, a null still marks a key that
        // never appeared.
        var date: Date? = null
        var isFinal: Boolean? = null
        var isRevised: Boolean? = null
        var grossAmount: Double? = null
        var displayNumber: String? = null
        var periodFrom: Date? = null
        var periodTo: Date? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    date = dateAdapter.fromJson(reader)
                    // An explicit JSON null for a required field fails at once, and the reader's
                    // path in the message locates the bad value.
                    if (date == null) {
                        throw JsonDataException("Non-null value 'date' was null at ${reader.path}")
                    }
                }
                1 -> {
                    isFinal = booleanAdapter.fromJson(reader)
                    if (isFinal == null) {
                        throw JsonDataException("Non-null value 'isFinal' was null at ${reader.path}")
                    }
                }
                2 -> {
                    isRevised = booleanAdapter.fromJson(reader)
                    if (isRevised == null) {
                        throw JsonDataException("Non-null value 'isRevised' was null at ${reader.path}")
                    }
                }
                3 -> {
                    grossAmount = doubleAdapter.fromJson(reader)
                    if (grossAmount == null) {
                        throw JsonDataException("Non-null value 'grossAmount' was null at ${reader.path}")
                    }
                }
                4 -> {
                    displayNumber = stringAdapter.fromJson(reader)
                    if (displayNumber == null) {
                        throw JsonDataException("Non-null value 'displayNumber' was null at ${reader.path}")
                    }
                }
                // Both period fields accept JSON null and may be absent altogether, and in either
                // case they stay null.
                5 -> periodFrom = nullableDateAdapter.fromJson(reader)
                6 -> periodTo = nullableDateAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and its value must be consumed so that the next hasNext and
                    // selectName calls start at the following key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The required checks run in a fixed order, so a payload missing both isRevised and
        // grossAmount reports isRevised. A duplicated key simply overwrites the earlier value.
        if (date == null) {
            throw JsonDataException("Required property 'date' missing at ${reader.path}")
        }
        if (isFinal == null) {
            throw JsonDataException("Required property 'isFinal' missing at ${reader.path}")
        }
        if (isRevised == null) {
            throw JsonDataException("Required property 'isRevised' missing at ${reader.path}")
        }
        if (grossAmount == null) {
            throw JsonDataException("Required property 'grossAmount' missing at ${reader.path}")
        }
        if (displayNumber == null) {
            throw JsonDataException("Required property 'displayNumber' missing at ${reader.path}")
        }
        // The null checks above let these locals smart-cast to the non-null constructor
        // parameters.
        return BillActivityPayload(
                date = date,
                isFinal = isFinal,
                isRevised = isRevised,
                grossAmount = grossAmount,
                displayNumber = displayNumber,
                periodFrom = periodFrom,
                periodTo = periodTo
        )
    }

    override fun toJson(writer: JsonWriter, value: BillActivityPayload?) {
        // Writing a null payload fails here, and a nullSafe wrapper is the way to allow nulls.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("date")
        dateAdapter.toJson(writer, value.date)
        writer.name("isFinal")
        booleanAdapter.toJson(writer, value.isFinal)
        writer.name("isRevised")
        booleanAdapter.toJson(writer, value.isRevised)
        writer.name("grossAmount")
        doubleAdapter.toJson(writer, value.grossAmount)
        writer.name("displayNumber")
        stringAdapter.toJson(writer, value.displayNumber)
        writer.name("periodFrom")
        // The period keys are written even when their value is null, and the writer's own null
        // handling decides what appears in the output.
        nullableDateAdapter.toJson(writer, value.periodFrom)
        writer.name("periodTo")
        nullableDateAdapter.toJson(writer, value.periodTo)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(BillActivityPayload)"
}
