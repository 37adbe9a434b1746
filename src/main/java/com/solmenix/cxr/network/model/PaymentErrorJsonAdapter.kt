/*
 * Converts PaymentError to and from a JSON object with the four keys message, status, code and
 * type. Reading walks the object once, keeping each recognized value and flags for whether status
 * and code were present, then fills the gaps from the class defaults; message is the only required
 * key. Writing emits all four keys in a fixed order, and a null value throws unless the adapter is
 * wrapped with nullSafe().
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PaymentErrorJsonAdapter(moshi: Moshi) : JsonAdapter<PaymentError>() {
    /**
     * Key order matters: selectName returns the position of the matched name in this list, so the
     * indices 0 to 3 in fromJson depend on it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("message", "status", "code",
        "type")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "message")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "status")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "code")

    override fun fromJson(reader: JsonReader): PaymentError {
        var message: String? = null
        var status: String? = null
        // statusSet separates an explicit JSON null, which is kept, from an absent key, which
        // takes the default.
        var statusSet: Boolean = false
        var type: String? = null
        var code: Int? = null
        var codeSet: Boolean = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    message = stringAdapter.fromJson(reader)
                    if (message == null) {
                        throw JsonDataException("Non-null value 'message' was null at " +
                                reader.path)
                    }
                }
                1 -> {
                    status = nullableStringAdapter.fromJson(reader)
                    statusSet = true
                }
                2 -> {
                    code = nullableIntAdapter.fromJson(reader)
                    codeSet = true
                }
                3 -> {
                    type = stringAdapter.fromJson(reader)
                    if (type == null) {
                        throw JsonDataException("Non-null value 'type' was null at " +
                                reader.path)
                    }
                }
            }
        }
        reader.endObject()
        // Defaults come from a throwaway PaymentError built with only the message. Example:
        // {"message":"m","status":null} gives status null because the key was seen, and code 0 and
        // type payment_error because those keys were absent.
        return if (message == null) {
            throw JsonDataException("Required property 'message' missing at ${reader.path}")
        } else {
            val paymentError = PaymentError(message)
            status = if (statusSet) status else paymentError.status
            code = if (codeSet) code else paymentError.code
            // type needs no flag, because a present but null type has already thrown above.
            type = type ?: paymentError.type
            PaymentError(
                message,
                status,
                code,
                type
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: PaymentError?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("message")
        stringAdapter.toJson(writer, value.message)
        writer.name("status")
        nullableStringAdapter.toJson(writer, value.status)
        writer.name("code")
        nullableIntAdapter.toJson(writer, value.code)
        writer.name("type")
        stringAdapter.toJson(writer, value.type)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(PaymentError)"
}
