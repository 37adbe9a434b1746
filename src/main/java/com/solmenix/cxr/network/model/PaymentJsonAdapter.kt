/*
 * Converts Payment to and from a JSON object using seven keys that match its properties. Reading
 * collects each recognized value and skips unknown keys. It then requires paymentId, date, status,
 * amount and currency, while refundStatus and products may be null or missing and end up null.
 * Writing emits all seven keys in declared order and passes the nullable ones through nullable
 * adapters. Dates and product lists are handled by adapters obtained from the supplied Moshi
 * instance.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.Date

class PaymentJsonAdapter(moshi: Moshi) : JsonAdapter<Payment>() {
    /**
     * The index in this list is what selectName returns, so the cases 0 to 6 in fromJson must
     * follow this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("paymentId", "date", "status",
        "amount", "currency", "refundStatus", "products")

    /**
     * One String adapter serves the paymentId, status and currency keys.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "paymentId")

    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "date")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "amount")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "refundStatus")

    /**
     * The list type is built with Types.newParameterizedType because List<PaymentProduct> has no
     * class literal carrying its element type; Moshi then resolves an element adapter for
     * PaymentProduct.
     */
    private val nullableListOfPaymentProductAdapter: JsonAdapter<List<PaymentProduct>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, PaymentProduct::class.java),
            emptySet(), "products")

    override fun fromJson(reader: JsonReader): Payment {
        var paymentId: String? = null
        var date: Date? = null
        var status: String? = null
        var amount: Int? = null
        var currency: String? = null
        var refundStatus: String? = null
        var products: List<PaymentProduct>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // If any of the five required keys is present with a null value, reading throws at
            // once; a null refundStatus or products is simply stored.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    paymentId = stringAdapter.fromJson(reader)
                    if (paymentId == null) {
                        throw JsonDataException("Non-null value 'paymentId' was null at " +
                                reader.path)
                    }
                }
                1 -> {
                    date = dateAdapter.fromJson(reader)
                    if (date == null) {
                        throw JsonDataException("Non-null value 'date' was null at " +
                                reader.path)
                    }
                }
                2 -> {
                    status = stringAdapter.fromJson(reader)
                    if (status == null) {
                        throw JsonDataException("Non-null value 'status' was null at " +
                                reader.path)
                    }
                }
                3 -> {
                    amount = intAdapter.fromJson(reader)
                    if (amount == null) {
                        throw JsonDataException("Non-null value 'amount' was null at " +
                                reader.path)
                    }
                }
                4 -> {
                    currency = stringAdapter.fromJson(reader)
                    if (currency == null) {
                        throw JsonDataException("Non-null value 'currency' was null at " +
                                reader.path)
                    }
                }
                5 -> {
                    refundStatus = nullableStringAdapter.fromJson(reader)
                }
                6 -> {
                    products = nullableListOfPaymentProductAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        // Required keys are checked in property order, so only the first missing one is reported.
        // Example: an object with only paymentId and currency fails on date, even though status
        // and amount are also absent.
        return if (paymentId == null) {
            throw JsonDataException("Required property 'paymentId' missing at ${reader.path}")
        } else if (date == null) {
            throw JsonDataException("Required property 'date' missing at ${reader.path}")
        } else if (status == null) {
            throw JsonDataException("Required property 'status' missing at ${reader.path}")
        } else if (amount == null) {
            throw JsonDataException("Required property 'amount' missing at ${reader.path}")
        } else if (currency == null) {
            throw JsonDataException("Required property 'currency' missing at ${reader.path}")
        } else {
            // Optional keys that never appeared reach the constructor as null, since their locals
            // start as null and are never set.
            Payment(
                paymentId,
                date,
                status,
                amount,
                currency,
                refundStatus,
                products
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: Payment?) {
        // A null top-level value is refused here; callers that need null output must use
        // nullSafe() on this adapter.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Field order on output matches the options list, not any order seen on input.
        writer.beginObject()
        writer.name("paymentId")
        stringAdapter.toJson(writer, value.paymentId)
        writer.name("date")
        dateAdapter.toJson(writer, value.date)
        writer.name("status")
        stringAdapter.toJson(writer, value.status)
        writer.name("amount")
        intAdapter.toJson(writer, value.amount)
        writer.name("currency")
        stringAdapter.toJson(writer, value.currency)
        writer.name("refundStatus")
        nullableStringAdapter.toJson(writer, value.refundStatus)
        writer.name("products")
        nullableListOfPaymentProductAdapter.toJson(writer, value.products)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Payment)"
}
