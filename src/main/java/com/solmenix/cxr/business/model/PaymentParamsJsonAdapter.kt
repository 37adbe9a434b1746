/*
 * Converts PaymentParams to and from JSON objects with the keys amount, method, currency and
 * paymentClient. The nested method object is passed to whatever adapter Moshi resolves for
 * PaymentMethod, so that type's own rules apply inside it. Only amount and method are required.
 * currency and paymentClient may be left out and then take their defaults. Writing always emits
 * all four keys, so defaulted values appear explicitly in the output.
 */
package com.solmenix.cxr.business.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PaymentParamsJsonAdapter(moshi: Moshi) : JsonAdapter<PaymentParams>() {
    private val options = JsonReader.Options.of("amount", "method", "currency", "paymentClient")

    private val intAdapter = moshi.adapter<Int>(Int::class.javaPrimitiveType, emptySet(), "amount")
    private val paymentMethodAdapter = moshi.adapter<PaymentMethod>(PaymentMethod::class.java, emptySet(), "method")
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "currency")

    override fun fromJson(reader: JsonReader): PaymentParams {
        var amount: Int? = null
        var method: PaymentMethod? = null
        var currency: String? = null
        // A null here means the key was not seen. A key present with JSON null is rejected, so
        // null never stands for an explicit absence.
        var paymentClient: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> amount = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'amount' was null at ${reader.path}")
                1 -> method = paymentMethodAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'method' was null at ${reader.path}")
                2 -> currency = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'currency' was null at ${reader.path}")
                3 -> paymentClient = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'paymentClient' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // The constructor fills in the default currency and client, and copy replaces them with
        // the values read or with the same literals. For example,
        // {"amount":250,"method":{"id":"m1"}} yields currency GBP and paymentClient "OA -
        // Android". These literals must stay equal to the defaults in PaymentParams.
        return PaymentParams(
            amount ?: throw JsonDataException("Required property 'amount' missing at ${reader.path}"),
            method ?: throw JsonDataException("Required property 'method' missing at ${reader.path}")
        ).copy(
            currency = currency ?: "GBP",
            paymentClient = paymentClient ?: "OA - Android"
        )
    }

    override fun toJson(writer: JsonWriter, value: PaymentParams?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in a fixed order: amount, method, currency, paymentClient.
        writer.beginObject()
        writer.name("amount")
        intAdapter.toJson(writer, value.amount)
        writer.name("method")
        paymentMethodAdapter.toJson(writer, value.method)
        writer.name("currency")
        stringAdapter.toJson(writer, value.currency)
        writer.name("paymentClient")
        stringAdapter.toJson(writer, value.paymentClient)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(PaymentParams)"
}
