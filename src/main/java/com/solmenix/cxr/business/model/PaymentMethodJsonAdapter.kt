/*
 * Converts PaymentMethod to and from a JSON object whose only recognized key is "id". Reading
 * skips every other key and fails with JsonDataException when id is absent or null. Writing emits
 * just the id field.
 */
package com.solmenix.cxr.business.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PaymentMethodJsonAdapter(moshi: Moshi) : JsonAdapter<PaymentMethod>() {
    private val options = JsonReader.Options.of("id")

    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "id")

    override fun fromJson(reader: JsonReader): PaymentMethod {
        var id: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If "id" appears more than once, the last value wins, because the local is simply
                // reassigned.
                0 -> id = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        return PaymentMethod(
            id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: PaymentMethod?) {
        // Null is refused rather than written as JSON null. A nullable PaymentMethod field
        // therefore needs this adapter wrapped with nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(PaymentMethod)"
}
