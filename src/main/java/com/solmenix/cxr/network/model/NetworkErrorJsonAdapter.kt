/*
 * Maps NetworkError to and from JSON as an empty object, since the class carries no stored fields.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class NetworkErrorJsonAdapter(
  moshi: Moshi
) : JsonAdapter<NetworkError>() {
  /**
   * With no names listed, selectName returns -1 for every key, so fromJson skips every member and
   * always returns a new NetworkError.
   */
  private val options: JsonReader.Options = JsonReader.Options.of()

  override fun fromJson(reader: JsonReader): NetworkError {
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
    return NetworkError()
  }

  /**
   * Writes {} for any non-null instance.
   */
  override fun toJson(writer: JsonWriter, value: NetworkError?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(NetworkError)"
}
