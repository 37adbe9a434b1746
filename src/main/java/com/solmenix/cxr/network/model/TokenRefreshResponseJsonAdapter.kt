/*
 * Converts between TokenRefreshResponse and a JSON object holding the string fields "access" and
 * "refresh", using Moshi. Reading matches each key against a prebuilt options table, stores the
 * values in two locals, skips unknown keys, and builds the object only after the JSON object
 * closes. Both fields must be present and non-null. Writing emits both keys in a fixed order.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class TokenRefreshResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TokenRefreshResponse>() {
  /**
   * Index order matters: selectName returns 0 for "access" and 1 for "refresh", matching the when
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("access", "refresh")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "access")

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("TokenRefreshResponse").append(')') }

  override fun fromJson(reader: JsonReader): TokenRefreshResponse {
    var access: String? = null
    var refresh: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> access = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'access' was null at " + reader.path)
        1 -> refresh = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'refresh' was null at " + reader.path)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A missing key fails here rather than during the loop; for example, {"access":"a"} throws for
    // 'refresh' at the reader's current path.
    return TokenRefreshResponse(
        access = access ?: throw JsonDataException(
            "Required property 'access' missing at " + reader.path),
        refresh = refresh ?: throw JsonDataException(
            "Required property 'refresh' missing at " + reader.path)
    )
  }

  override fun toJson(writer: JsonWriter, value: TokenRefreshResponse?) {
    // A null top-level value is rejected here; nullable writes need the nullSafe wrapper.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("access")
    stringAdapter.toJson(writer, value.access)
    writer.name("refresh")
    stringAdapter.toJson(writer, value.refresh)
    writer.endObject()
  }
}
