/*
 * Converts SavedPaymentMethod to and from a JSON object with the keys id and payment. The nested
 * payment object goes to the Moshi adapter for Payment.
 */
package com.solmenix.cxr.business.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SavedPaymentMethodJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SavedPaymentMethod>() {
  /**
   * The index of each name here is what selectName returns, so this order must match the when
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id",
      "payment")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "id")

  private val paymentAdapter: JsonAdapter<SavedPaymentMethod.Payment> =
      moshi.adapter<SavedPaymentMethod.Payment>(SavedPaymentMethod.Payment::class.java, emptySet(),
      "payment")

  override fun fromJson(reader: JsonReader): SavedPaymentMethod {
    var id: String? = null
    var payment: SavedPaymentMethod.Payment? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // An explicit null for either key throws at once. A repeated key keeps its last value.
      // Unknown keys give -1 and are skipped together with their values.
      when (reader.selectName(options)) {
        0 -> id = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'id' was null at ${reader.path}")
        1 -> payment = paymentAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'payment' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A missing key is detected only here, after the whole object has been read, and id is checked
    // before payment.
    return SavedPaymentMethod(
        id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
        payment = payment ?: throw JsonDataException("Required property 'payment' missing at ${reader.path}"))
  }

  override fun toJson(writer: JsonWriter, value: SavedPaymentMethod?) {
    // Null is rejected rather than written as JSON null.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("payment")
    paymentAdapter.toJson(writer, value.payment)
    writer.endObject()
  }

  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("SavedPaymentMethod").append(')')
  }
}
