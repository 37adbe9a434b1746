/*
 * Reads and writes OverrideReason as a JSON object keyed type, code and value. Reading keeps the
 * last value seen for each key and skips unknown keys. Type and code are required and non-null, so
 * an explicit null throws at that key and an absent key throws after the object closes, while
 * value may be null or missing. Writing always emits all three keys in that order.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class OverrideReasonJsonAdapter(
  moshi: Moshi
) : JsonAdapter<OverrideReason>() {
  private val options: JsonReader.Options = JsonReader.Options.of("type", "code", "value")

  /**
   * Enum conversion is whatever adapter Moshi supplies for OverrideTypes; this class does not read
   * the enum's value strings itself.
   */
  private val overrideTypesAdapter: JsonAdapter<OverrideTypes> =
      moshi.adapter(OverrideTypes::class.java, emptySet(), "type")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "code")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "value")

  /**
   * For example, an object with a valid type and code "c1" but no value key yields value = null.
   * Dropping the type key instead throws the required-property error for type.
   */
  override fun fromJson(reader: JsonReader): OverrideReason {
    var type: OverrideTypes? = null
    var code: String? = null
    var value: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> type = overrideTypesAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'type' was null at ${reader.path}")
        1 -> code = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'code' was null at ${reader.path}")
        2 -> value = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return OverrideReason(
        type = type ?: throw JsonDataException("Required property 'type' missing at ${reader.path}"),
        code = code ?: throw JsonDataException("Required property 'code' missing at ${reader.path}"),
        value = value
    )
  }

  override fun toJson(writer: JsonWriter, value: OverrideReason?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    overrideTypesAdapter.toJson(writer, value.type)
    writer.name("code")
    stringAdapter.toJson(writer, value.code)
    writer.name("value")
    nullableStringAdapter.toJson(writer, value.value)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(OverrideReason)"
}
