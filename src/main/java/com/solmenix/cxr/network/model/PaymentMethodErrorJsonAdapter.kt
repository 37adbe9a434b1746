/*
 * Reads and writes PaymentMethodError as a JSON object that has no recognised fields. Reading
 * consumes and discards every name/value pair before building an empty PaymentMethodError, and
 * writing emits an empty object.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PaymentMethodErrorJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PaymentMethodError>() {
  /**
   * With no names listed, selectName returns -1 for every key, so the loop only ever takes the
   * skip branch.
   */
  private val options: JsonReader.Options = JsonReader.Options.of()

  override fun fromJson(reader: JsonReader): PaymentMethodError {
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return PaymentMethodError(
    )
  }

  override fun toJson(writer: JsonWriter, value: PaymentMethodError?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(PaymentMethodError)"
}
