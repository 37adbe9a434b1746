/*
 * Converts PaymentCard values to and from JSON objects with the keys cardNumber, expiryMonth,
 * expiryYear and cardTypeString. Reading walks the object once and keeps each matched value in a
 * local. The PaymentCard is built only after endObject, so all four keys must be present and
 * non-null. Writing emits the same four keys in a fixed order. One String adapter and one Int
 * adapter are fetched from Moshi once, at construction, and each serves two fields.
 */
package com.solmenix.cxr.business.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PaymentCardJsonAdapter(moshi: Moshi) : JsonAdapter<PaymentCard>() {
    /**
     * selectName returns the position of a key in this list, so the order must match the when
     * branches below: 0 is cardNumber and 3 is cardTypeString.
     */
    private val options = JsonReader.Options.of(
        "cardNumber",
        "expiryMonth",
        "expiryYear",
        "cardTypeString"
    )

    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "cardNumber")
    private val intAdapter = moshi.adapter<Int>(Int::class.javaPrimitiveType, emptySet(), "expiryMonth")

    override fun fromJson(reader: JsonReader): PaymentCard {
        var cardNumber: String? = null
        var expiryMonth: Int? = null
        var expiryYear: Int? = null
        var cardTypeString: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // If a key appears twice, the last value wins, because each branch simply reassigns
            // its local.
            when (reader.selectName(options)) {
                0 -> cardNumber = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'cardNumber' was null at ${reader.path}")
                1 -> expiryMonth = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'expiryMonth' was null at ${reader.path}")
                2 -> expiryYear = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'expiryYear' was null at ${reader.path}")
                3 -> cardTypeString = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'cardTypeString' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue discards the whole value, including any nested object or array, so
                    // reading resumes at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Missing keys are detected only here, after the whole object has been read. For example,
        // {"cardNumber":"x","expiryMonth":1,"expiryYear":2} fails on cardTypeString.
        return PaymentCard(
            cardNumber ?: throw JsonDataException("Required property 'cardNumber' missing at ${reader.path}"),
            expiryMonth ?: throw JsonDataException("Required property 'expiryMonth' missing at ${reader.path}"),
            expiryYear ?: throw JsonDataException("Required property 'expiryYear' missing at ${reader.path}"),
            cardTypeString ?: throw JsonDataException("Required property 'cardTypeString' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: PaymentCard?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("cardNumber")
        stringAdapter.toJson(writer, value.cardNumber)
        writer.name("expiryMonth")
        intAdapter.toJson(writer, value.expiryMonth)
        writer.name("expiryYear")
        intAdapter.toJson(writer, value.expiryYear)
        writer.name("cardTypeString")
        stringAdapter.toJson(writer, value.cardTypeString)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(PaymentCard)"
}
