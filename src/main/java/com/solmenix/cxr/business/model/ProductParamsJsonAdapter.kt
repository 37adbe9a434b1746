/*
 * Reads and writes ProductParams as a JSON object with the keys amount, quantity, name, code,
 * signature and data. It keeps one adapter per value type, taken from Moshi at construction, so
 * both ints share intAdapter and code and signature share stringAdapter. fromJson gathers each
 * field into a nullable local while names arrive in any order, then checks the required fields
 * once the object closes. toJson writes all six keys in a fixed order.
 */
package com.solmenix.cxr.business.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

@Suppress("ArrayInDataClass", "DEPRECATION", "unused", "RedundantVisibilityModifier",
    "REDUNDANT_PROJECTION")
class ProductParamsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ProductParams>() {
  /**
   * The position of each name in this list is the index that selectName returns, so reordering the
   * list means the when branches in fromJson must change to match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("amount", "quantity", "name",
      "code", "signature", "data")
  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
      "amount")
  private val nullableStringAdapter: JsonAdapter<String?> =
    moshi.adapter<String?>(String::class.java, emptySet(), "name")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "code")
  private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> =
    moshi.adapter<Map<String, Any>>(Types.newParameterizedType(Map::class.java, String::class.java,
        Any::class.java), emptySet(), "data")

  override fun toString(): String = "GeneratedJsonAdapter(ProductParams)"

  override fun fromJson(reader: JsonReader): ProductParams {
    var amount: Int? = null
    var quantity: Int? = null
    var name: String? = null
    // name is the only optional field. This flag keeps an explicit JSON null apart from an absent
    // key, although both end as null because the constructor default for name is null.
    var name_set: Boolean = false
    var code: String? = null
    var signature: String? = null
    var data: Map<String, Any>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Each required field rejects an explicit JSON null at once, and the error message gives
        // the reader path of the offending value.
        0 -> amount = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'amount' was null at " + reader.path)
        1 -> quantity = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'quantity' was null at " + reader.path)
        2 -> {
          name = nullableStringAdapter.fromJson(reader)
          name_set = true
        }
        3 -> code = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'code' was null at " + reader.path)
        4 -> signature = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'signature' was null at " + reader.path)
        5 -> data = mapOfStringAnyAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'data' was null at " + reader.path)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue discards the whole value, including any nested object or array, so an
          // unknown key never disturbs the fields that follow it.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing required keys are reported after endObject, so the path points at the enclosing
    // object. The arguments are evaluated in order, so when several keys are absent, the first
    // missing one among amount, quantity, code, signature and data is the one reported.
    return ProductParams(
        amount = amount ?: throw JsonDataException("Required property 'amount' missing at " + reader.path),
        quantity = quantity ?: throw JsonDataException("Required property 'quantity' missing at " + reader.path),
        code = code ?: throw JsonDataException("Required property 'code' missing at " + reader.path),
        signature = signature ?: throw JsonDataException("Required property 'signature' missing at " + reader.path),
        data = data ?: throw JsonDataException("Required property 'data' missing at " + reader.path)
    ).let { it.copy(name = if (name_set) name else it.name) }
  }

  override fun toJson(writer: JsonWriter, value: ProductParams?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("amount")
    intAdapter.toJson(writer, value.amount)
    writer.name("quantity")
    intAdapter.toJson(writer, value.quantity)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value.name)
    writer.name("code")
    stringAdapter.toJson(writer, value.code)
    writer.name("signature")
    stringAdapter.toJson(writer, value.signature)
    writer.name("data")
    mapOfStringAnyAdapter.toJson(writer, value.data)
    writer.endObject()
  }
}
