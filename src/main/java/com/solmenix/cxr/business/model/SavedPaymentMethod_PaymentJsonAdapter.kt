/*
 * Converts SavedPaymentMethod.Payment to and from a JSON object whose only recognised key is
 * "method", handing the nested value to a PaymentMethod adapter taken from the Moshi instance.
 * Reading visits every key, keeps "method", skips all other keys, and then requires that a
 * non-null method was found.
 */
package com.solmenix.cxr.business.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SavedPaymentMethod_PaymentJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SavedPaymentMethod.Payment>() {
  /**
   * Index 0 here is the "method" key; selectName returns -1 for any other name, which sends it to
   * the skip branch.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("method")

  private val paymentMethodAdapter: JsonAdapter<SavedPaymentMethod.PaymentMethod> =
      moshi.adapter(SavedPaymentMethod.PaymentMethod::class.java, emptySet(), "method")

  override fun fromJson(reader: JsonReader): SavedPaymentMethod.Payment {
    var method: SavedPaymentMethod.PaymentMethod? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null for "method" fails at this point, separately from the key being
          // absent, which is caught after the loop.
          method =
              paymentMethodAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'method' was null at ${reader.path}")
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes the entire value, including nested objects or arrays, so the next
          // hasNext call lands on the following key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If "method" appears more than once, the last value read is the one used.
    return SavedPaymentMethod.Payment(
        method = method ?: throw JsonDataException("Required property 'method' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: SavedPaymentMethod.Payment?) {
    if (value == null) {
      // A null Payment is not written as JSON null; callers that need that must wrap this adapter
      // with nullSafe().
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("method")
    paymentMethodAdapter.toJson(writer, value.method)
    writer.endObject()
  }

  override fun toString(): String = buildString(57) {
      append("GeneratedJsonAdapter(").append("SavedPaymentMethod.Payment").append(')') }
}
