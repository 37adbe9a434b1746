/*
 * Converts Bill objects to and from JSON objects with Moshi, using type-specific adapters fetched
 * once from the Moshi instance at construction. Reading walks the object's keys and matches each
 * one by index against a fixed option list. Matched values go into local variables, and the Bill
 * is built only once the object closes. Four properties are required and must not be null; the
 * other seven may be absent or null. Writing emits all eleven keys in option-list order.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException
import java.util.Date

class BillJsonAdapter(moshi: Moshi) : JsonAdapter<Bill>() {
    /**
     * fromJson's when branches depend on these positions, so any reorder or insert here must be
     * matched there.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("paperless",
        "date", "type", "grossAmount", "netAmount", "displayNumber", "url",
        "periodFrom", "periodTo", "dueDate", "isFinal")

    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.java, emptySet(), "paperless")

    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java,
            emptySet(), "date")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "type")

    private val doubleAdapter: JsonAdapter<Double> =
            moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "grossAmount")

    /**
     * This adapter is looked up with the boxed Double type, so an explicit JSON null can come back
     * as null for the optional netAmount.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
            moshi.adapter(Double::class.javaObjectType, emptySet(), "netAmount")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "displayNumber")

    private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter(Date::class.java,
            emptySet(), "periodFrom")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isFinal")

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): Bill {
        // Every slot starts as null. After the loop, null means the key never appeared or, for an
        // optional field, that it appeared as JSON null.
        var paperless: Boolean? = null
        var date: Date? = null
        var type: String? = null
        var grossAmount: Double? = null
        var netAmount: Double? = null
        var displayNumber: String? = null
        var url: String? = null
        var periodFrom: Date? = null
        var periodTo: Date? = null
        var dueDate: Date? = null
        var isFinal: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the option index for a known key and -1 for any other key. A
            // repeated key overwrites the earlier value.
            when (reader.selectName(this.options)) {
            -1 -> {
                // selectName does not consume a name it cannot match, so the name must be skipped
                // before the value. skipValue then discards the whole value, including nested
                // objects or arrays.
                reader.skipName()
                reader.skipValue()
            }
            // A required field that holds an explicit JSON null fails here, with the reader's path
            // in the message. It does not wait for the missing-field check below.
            0 -> paperless = this.booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'paperless' was null at ${reader.path}")
            1 -> date = this.dateAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'date' was null at ${reader.path}")
            2 -> type = this.stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'type' was null at ${reader.path}")
            3 -> grossAmount = this.doubleAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'grossAmount' was null at ${reader.path}")
            // For optional fields, a JSON null is stored as null, the same as an absent key.
            4 -> netAmount = this.nullableDoubleAdapter.fromJson(reader)
            5 -> displayNumber = this.nullableStringAdapter.fromJson(reader)
            6 -> url = this.nullableStringAdapter.fromJson(reader)
            7 -> periodFrom = this.nullableDateAdapter.fromJson(reader)
            8 -> periodTo = this.nullableDateAdapter.fromJson(reader)
            9 -> dueDate = this.nullableDateAdapter.fromJson(reader)
            10 -> isFinal = this.nullableBooleanAdapter.fromJson(reader)
        }
        }
        reader.endObject()
        // The required-field checks run only after endObject. An object with paperless, date and
        // type but no grossAmount is therefore read completely and then fails here, and the
        // reported path points at the object, not the field.
        return Bill(
                paperless = paperless ?: throw JsonDataException("Required property 'paperless' missing at ${reader.path}"),
                date = date ?: throw JsonDataException("Required property 'date' missing at ${reader.path}"),
                type = type ?: throw JsonDataException("Required property 'type' missing at ${reader.path}"),
                grossAmount = grossAmount ?: throw JsonDataException("Required property 'grossAmount' missing at ${reader.path}"),
                netAmount = netAmount,
                displayNumber = displayNumber,
                url = url,
                periodFrom = periodFrom,
                periodTo = periodTo,
                dueDate = dueDate,
                isFinal = isFinal)
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: Bill?) {
        // A null Bill is rejected instead of being written as JSON null; callers who need that
        // must wrap the adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            // JsonWriter requires each name to be followed directly by its value, so every
            // name/value pair is written together.
            writer.beginObject()
            writer.name("paperless")
            this.booleanAdapter.toJson(writer, value.paperless)
            writer.name("date")
            this.dateAdapter.toJson(writer, value.date)
            writer.name("type")
            this.stringAdapter.toJson(writer, value.type)
            writer.name("grossAmount")
            this.doubleAdapter.toJson(writer, value.grossAmount)
            writer.name("netAmount")
            this.nullableDoubleAdapter.toJson(writer, value.netAmount)
            writer.name("displayNumber")
            this.nullableStringAdapter.toJson(writer, value.displayNumber)
            writer.name("url")
            this.nullableStringAdapter.toJson(writer, value.url)
            writer.name("periodFrom")
            this.nullableDateAdapter.toJson(writer, value.periodFrom)
            writer.name("periodTo")
            this.nullableDateAdapter.toJson(writer, value.periodTo)
            writer.name("dueDate")
            this.nullableDateAdapter.toJson(writer, value.dueDate)
            writer.name("isFinal")
            this.nullableBooleanAdapter.toJson(writer, value.isFinal)
            writer.endObject()
        }
    }

    override fun toString(): String = "GeneratedJsonAdapter(Bill)"
}
