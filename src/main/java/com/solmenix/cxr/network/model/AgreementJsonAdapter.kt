/*
 * Converts Agreement to and from JSON objects. fromJson matches each key against a fixed name
 * table and hands the value to a per-type delegate taken once from the Moshi instance. It builds
 * the object after the closing brace. toJson writes the same seven keys in table order. One string
 * delegate serves id, displayNumber and fuelType.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.Date

internal class AgreementJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Agreement>() {

    /**
     * selectName returns the index into this list, so the when branches 0 to 6 must follow this
     * order. For example, "cancelled" at index 6 fills isCancelled.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "displayNumber", "fromDate", "toDate", "fuelType", "products", "cancelled")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "id")

    /**
     * The date text format is whatever the Date adapter resolved by this Moshi instance uses.
     */
    private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter(Date::class.java, emptySet(),
        "fromDate")

    private val nullableListOfAgreementProductAdapter: JsonAdapter<List<AgreementProduct>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, AgreementProduct::class.java), emptySet(),
        "products")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(),
        "isCancelled")

    /**
     * Every key is optional: a missing or JSON null key leaves its local null, and a repeated key
     * keeps the last value read.
     */
    override fun fromJson(reader: JsonReader): Agreement {
        var id: String? = null
        var displayNumber: String? = null
        var fromDate: Date? = null
        var toDate: Date? = null
        var fuelType: String? = null
        var products: List<AgreementProduct>? = null
        var isCancelled: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = nullableStringAdapter.fromJson(reader)
                1 -> displayNumber = nullableStringAdapter.fromJson(reader)
                2 -> fromDate = nullableDateAdapter.fromJson(reader)
                3 -> toDate = nullableDateAdapter.fromJson(reader)
                4 -> fuelType = nullableStringAdapter.fromJson(reader)
                5 -> products = nullableListOfAgreementProductAdapter.fromJson(reader)
                6 -> isCancelled = nullableBooleanAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both calls are needed. skipName drops the key and skipValue drops its whole
                    // value, nested ones included, so the loop resumes at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Agreement(
            id = id,
            displayNumber = displayNumber,
            fromDate = fromDate,
            toDate = toDate,
            fuelType = fuelType,
            products = products,
            isCancelled = isCancelled
        )
    }

    override fun toJson(writer: JsonWriter, value: Agreement?) {
        if (value == null) {
            // Only a non-null Agreement can be written; null fields inside it still go to the
            // nullable delegates.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("displayNumber")
        nullableStringAdapter.toJson(writer, value.displayNumber)
        writer.name("fromDate")
        nullableDateAdapter.toJson(writer, value.fromDate)
        writer.name("toDate")
        nullableDateAdapter.toJson(writer, value.toDate)
        writer.name("fuelType")
        nullableStringAdapter.toJson(writer, value.fuelType)
        writer.name("products")
        nullableListOfAgreementProductAdapter.toJson(writer, value.products)
        // Writing "cancelled" rather than the property name keeps output readable by fromJson,
        // which maps it back to isCancelled.
        writer.name("cancelled")
        nullableBooleanAdapter.toJson(writer, value.isCancelled)
        writer.endObject()
    }

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("Agreement").append(')')
    }
}
