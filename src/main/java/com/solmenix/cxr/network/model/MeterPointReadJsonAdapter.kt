/*
 * Converts between JSON objects and MeterPointRead values with Moshi, field by field. The options
 * table maps each known JSON key to an index that fromJson switches on. The three delegate
 * adapters are resolved once from the Moshi instance at construction and decode or encode each
 * field by its type. fromJson collects fields into nullable locals and builds the object only
 * after the whole JSON object is read, so an explicit null fails at once while an absent key fails
 * at the end. toJson writes all thirteen keys in the same order as the options table.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.util.Date

/**
 * JsonAdapter for [MeterPointRead].
 */
public class MeterPointReadJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MeterPointRead>() {
    /**
     * Order matters here: selectName returns the position of the matched key, so "value" is index
     * 5, and the when branches below must be renumbered if a key is added or moved.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id",
            "date",
            "createdAt",
            "updatedAt",
            "source",
            "value",
            "quality",
            "sequenceType",
            "meterIndustryId",
            "status",
            "accountId",
            "agreementId",
            "meterPointIndustryId")

    /**
     * One String adapter serves all nine text fields; the trailing name is only used in lookup
     * error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "id")

    /**
     * Shared by date, createdAt and updatedAt; the accepted date text format is decided by
     * whatever Date adapter the Moshi instance supplies.
     */
    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "date")

    /**
     * Looked up with the primitive int type, so the JSON value must be a whole number; a value
     * such as 2.5 is rejected by the reader.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "value")

    public override fun toString(): String = "GeneratedJsonAdapter(MeterPointRead)"

    public override fun fromJson(reader: JsonReader): MeterPointRead {
        // Each local stays null until its key is seen, which is how a missing key is detected
        // after the loop; if a key appears twice, the later value overwrites the earlier one.
        var id: String? = null
        var date: Date? = null
        var createdAt: Date? = null
        var updatedAt: Date? = null
        var source: String? = null
        var value_: Int? = null
        var quality: String? = null
        var sequenceType: String? = null
        var meterIndustryId: String? = null
        var status: String? = null
        var accountId: String? = null
        var agreementId: String? = null
        var meterPointIndustryId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // An explicit JSON null for any known key throws right here, before the rest of the
            // object is read.
            when (reader.selectName(options)) {
                0 -> id = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'id' was null at ${reader.path}")
                1 -> date = dateAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'date' was null at ${reader.path}")
                2 -> createdAt = dateAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'createdAt' was null at ${reader.path}")
                3 -> updatedAt = dateAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'updatedAt' was null at ${reader.path}")
                4 -> source = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'source' was null at ${reader.path}")
                // The JSON key is "value" but the local is value_, so both error messages for this
                // field name 'value_'.
                5 -> value_ = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'value_' was null at ${reader.path}")
                6 -> quality = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'quality' was null at ${reader.path}")
                7 -> sequenceType = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'sequenceType' was null at ${reader.path}")
                8 -> meterIndustryId = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'meterIndustryId' was null at ${reader.path}")
                9 -> status = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'status' was null at ${reader.path}")
                10 -> accountId = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'accountId' was null at ${reader.path}")
                11 -> agreementId = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'agreementId' was null at ${reader.path}")
                12 -> meterPointIndustryId = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'meterPointIndustryId' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both calls are needed: skipping only the name would leave the reader on the
                    // unread value, and the next selectName would fail.
                    reader.skipValue()
                }
            }
        }
        // Missing keys are only checked once the object is closed, so a present-but-null error
        // always comes before any missing-property error.
        reader.endObject()
        // Properties are checked in argument order, so with both 'date' and 'status' absent, the
        // error names 'date'.
        return MeterPointRead(
            id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
            date = date ?: throw JsonDataException("Required property 'date' missing at ${reader.path}"),
            createdAt = createdAt ?: throw JsonDataException("Required property 'createdAt' missing at ${reader.path}"),
            updatedAt = updatedAt ?: throw JsonDataException("Required property 'updatedAt' missing at ${reader.path}"),
            source = source ?: throw JsonDataException("Required property 'source' missing at ${reader.path}"),
            value = value_ ?: throw JsonDataException("Required property 'value_' missing at ${reader.path}"),
            quality = quality ?: throw JsonDataException("Required property 'quality' missing at ${reader.path}"),
            sequenceType = sequenceType ?: throw JsonDataException(
                    "Required property 'sequenceType' missing at ${reader.path}"),
            meterIndustryId = meterIndustryId ?: throw JsonDataException(
                    "Required property 'meterIndustryId' missing at ${reader.path}"),
            status = status ?: throw JsonDataException("Required property 'status' missing at ${reader.path}"),
            accountId = accountId ?: throw JsonDataException("Required property 'accountId' missing at ${reader.path}"),
            agreementId = agreementId ?: throw JsonDataException(
                    "Required property 'agreementId' missing at ${reader.path}"),
            meterPointIndustryId = meterPointIndustryId ?: throw
                    JsonDataException("Required property 'meterPointIndustryId' missing at ${reader.path}")
        )
    }

    public override fun toJson(writer: JsonWriter, value: MeterPointRead?): Unit {
        // Nulls are refused rather than written as JSON null; callers needing null output must
        // wrap this adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All thirteen properties are written in options order, so the output carries every key
        // that fromJson requires.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("date")
        dateAdapter.toJson(writer, value.date)
        writer.name("createdAt")
        dateAdapter.toJson(writer, value.createdAt)
        writer.name("updatedAt")
        dateAdapter.toJson(writer, value.updatedAt)
        writer.name("source")
        stringAdapter.toJson(writer, value.source)
        writer.name("value")
        // value.value goes out under the key "value", which matches option index 5 when read back.
        intAdapter.toJson(writer, value.value)
        writer.name("quality")
        stringAdapter.toJson(writer, value.quality)
        writer.name("sequenceType")
        stringAdapter.toJson(writer, value.sequenceType)
        writer.name("meterIndustryId")
        stringAdapter.toJson(writer, value.meterIndustryId)
        writer.name("status")
        stringAdapter.toJson(writer, value.status)
        writer.name("accountId")
        stringAdapter.toJson(writer, value.accountId)
        writer.name("agreementId")
        stringAdapter.toJson(writer, value.agreementId)
        writer.name("meterPointIndustryId")
        stringAdapter.toJson(writer, value.meterPointIndustryId)
        writer.endObject()
    }
}
