/*
 * Reads and writes CardContent as a JSON object with "name", "image" and "url" keys, using one
 * String adapter for all three. fromJson collects each value into a nullable local and skips
 * unknown keys. Only after endObject does it check that all three arrived. An explicit JSON null
 * for any field throws at once, while an absent field throws when the object is built. toJson
 * rejects a null value and writes the keys in a fixed order.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CardContentJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CardContent>() {
  /**
   * selectName returns 0, 1 or 2 in this order, matching the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "image", "url")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  override fun fromJson(reader: JsonReader): CardContent {
    var name: String? = null
    var image: String? = null
    var url: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // If a key appears twice, the last value read is kept.
      when (reader.selectName(options)) {
        0 -> {
          name = stringAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'name' was null at ${reader.path}")
        }
        1 -> {
          image = stringAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'image' was null at ${reader.path}")
        }
        2 -> {
          url = stringAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'url' was null at ${reader.path}")
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both calls are needed, first the name and then its value of any shape, so the reader
          // stays aligned on the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return CardContent(
        name = name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}"),
        image = image ?: throw JsonDataException("Required property 'image' missing at ${reader.path}"),
        url = url ?: throw JsonDataException("Required property 'url' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: CardContent?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("image")
    stringAdapter.toJson(writer, value.image)
    writer.name("url")
    stringAdapter.toJson(writer, value.url)
    writer.endObject()
  }

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("CardContent").append(')') }
}
