/*
 * Reads and writes UnknownError JSON through Moshi, mapping the four keys to the when branches by
 * their index in the options table. While reading, it records for each nullable field whether its
 * key appeared. An explicit JSON null then overrides the default, while an absent key keeps the
 * value from a default UnknownError(). The message field may be absent but cannot be null. Writing
 * emits the four keys in a fixed order.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class UnknownErrorJsonAdapter(
    moshi: Moshi
) : JsonAdapter<UnknownError>() {
  private val options: JsonReader.Options = JsonReader.Options.of("message", "status", "code",
      "type")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "message")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "status")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "code")

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("UnknownError").append(')') }

  override fun fromJson(reader: JsonReader): UnknownError {
    var message: String? = null
    var status: String? = null
    var code: Int? = null
    var type: String? = null
    // These flags tell an explicit null from a missing key; for example, {"code":null} yields code
    // null instead of the default 0.
    var status_set: Boolean = false
    var code_set: Boolean = false
    var type_set: Boolean = false
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A present but null message throws, even though an absent message falls back to the
          // default.
          message = stringAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'message' was null at " + reader.path)
        }
        1 -> {
          status = nullableStringAdapter.fromJson(reader)
          status_set = true
        }
        2 -> {
          code = nullableIntAdapter.fromJson(reader)
          code_set = true
        }
        3 -> {
          type = nullableStringAdapter.fromJson(reader)
          type_set = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Defaults come from a default instance, and copy replaces only what was read; for example, {}
    // gives "an unknown error occured", "unknown", 0 and null.
    val result = UnknownError()
    return result.copy(
        message = message ?: result.message,
        status = if (status_set) status else result.status,
        code = if (code_set) code else result.code,
        type = if (type_set) type else result.type)
  }

  override fun toJson(writer: JsonWriter, value: UnknownError?) {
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
    nullableStringAdapter.toJson(writer, value.type)
    writer.endObject()
  }
}
