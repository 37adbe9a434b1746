/*
 * Reads and writes SavedPaymentMethod.PaymentMethod as a JSON object that holds a single "card"
 * entry, passing the card body to a Card adapter resolved from Moshi. During parsing, each key is
 * checked against the options list: "card" is decoded, and everything else is skipped whole.
 * Parsing ends with an error if the card was null or never appeared. Writing always emits exactly
 * one "card" field, using the same Card adapter.
 */
package com.solmenix.cxr.business.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SavedPaymentMethod_PaymentMethodJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SavedPaymentMethod.PaymentMethod>() {

    /**
     * Position 0 in this list maps to "card" in the when branch below, so the two must stay in the
     * same order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("card")

    private val cardAdapter: JsonAdapter<SavedPaymentMethod.Card> =
        moshi.adapter(SavedPaymentMethod.Card::class.java, emptySet(), "card")

    override fun fromJson(reader: JsonReader): SavedPaymentMethod.PaymentMethod {
        var card: SavedPaymentMethod.Card? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // Because card is reassigned on every match, a duplicated "card" key keeps its
                    // later value.
                    card =
                        cardAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'card' was null at ${reader.path}")
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the name and then the value keeps the reader aligned on the next
                    // key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SavedPaymentMethod.PaymentMethod(
            card =
                (card ?: throw JsonDataException("Required property 'card' missing at ${reader.path}")),
        )
    }

    override fun toJson(writer: JsonWriter, value: SavedPaymentMethod.PaymentMethod?) {
        if (value == null) {
            // Null input is rejected here instead of producing a JSON null.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("card")
        cardAdapter.toJson(writer, value.card)
        writer.endObject()
    }

    override fun toString(): String = buildString(57) {
        append("GeneratedJsonAdapter(").append("SavedPaymentMethod.PaymentMethod").append(')')
    }
}
