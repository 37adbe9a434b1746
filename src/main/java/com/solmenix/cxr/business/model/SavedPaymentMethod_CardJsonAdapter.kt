/*
 * Reads and writes SavedPaymentMethod.Card as a JSON object of four string fields, with one String
 * adapter shared by every field. fromJson gathers the fields into nullable locals in whatever
 * order the keys arrive, then builds the Card only after the object ends. toJson writes the fields
 * back in a fixed order.
 */
package com.solmenix.cxr.business.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SavedPaymentMethod_CardJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SavedPaymentMethod.Card>() {
  /**
   * Indices 0 to 3 map to type, last4Digits, expiryMonth and expiryYear, matching the when
   * branches below. Reordering one list without the other would put values into the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type",
      "last4Digits", "expiryMonth", "expiryYear")

  /**
   * Although it is created under the name "type", this single instance reads and writes all four
   * fields.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "type")

  override fun fromJson(reader: JsonReader): SavedPaymentMethod.Card {
    var type: String? = null
    var last4Digits: String? = null
    var expiryMonth: String? = null
    var expiryYear: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // For input such as
      // {"type":"visa","last4Digits":"4242","expiryMonth":"07","expiryYear":"2027","extra":1}, the
      // four known keys fill the locals and "extra" gives -1 and is skipped. The expiry values are
      // kept as strings with no range check.
      when (reader.selectName(options)) {
        0 -> type = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'type' was null at ${reader.path}")
        1 -> last4Digits = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'last4Digits' was null at ${reader.path}")
        2 -> expiryMonth = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'expiryMonth' was null at ${reader.path}")
        3 -> expiryYear = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'expiryYear' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The required keys are checked in declaration order, so when several are missing the error
    // names the first one, type before last4Digits.
    return SavedPaymentMethod.Card(
        type = type ?: throw JsonDataException("Required property 'type' missing at ${reader.path}"), 
        last4Digits = last4Digits ?: throw JsonDataException("Required property 'last4Digits' missing at ${reader.path}"), 
        expiryMonth = expiryMonth ?: throw JsonDataException("Required property 'expiryMonth' missing at ${reader.path}"), 
        expiryYear = expiryYear ?: throw JsonDataException("Required property 'expiryYear' missing at ${reader.path}"))
  }

  override fun toJson(writer: JsonWriter, value: SavedPaymentMethod.Card?) {
    // Null is rejected rather than written as JSON null.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are always written in the order type, last4Digits, expiryMonth, expiryYear, whatever
    // order they had on input.
    writer.beginObject()
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("last4Digits")
    stringAdapter.toJson(writer, value.last4Digits)
    writer.name("expiryMonth")
    stringAdapter.toJson(writer, value.expiryMonth)
    writer.name("expiryYear")
    stringAdapter.toJson(writer, value.expiryYear)
    writer.endObject()
  }

  override fun toString(): String = buildString(51) {
      append("GeneratedJsonAdapter(").append("SavedPaymentMethod.Card").append(')')
  }
}
