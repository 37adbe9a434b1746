/*
 * Converts a MeterRegisterRead to and from a JSON object keyed date, value, source and quality,
 * all of them optional and nullable. Reading matches each key against a fixed options table and
 * passes its value to a Moshi adapter built once at construction. Writing emits the four keys in a
 * fixed order through the same adapters.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.util.Date

class MeterRegisterReadJsonAdapter(
  moshi: Moshi
) : JsonAdapter<MeterRegisterRead>() {
  /**
   * Index order must match the 0 to 3 branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("date", "value", "source",
      "quality")

  private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter(Date::class.java, emptySet(),
      "date")

  private val nullableFloatAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType,
      emptySet(), "value")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "source")

  /**
   * A field changes only when its key appears. A duplicate key therefore overwrites the earlier
   * value, and an empty object gives a read with every field null.
   */
  override fun fromJson(reader: JsonReader): MeterRegisterRead {
    var date: Date? = null
    var value: Float? = null
    var source: String? = null
    var quality: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> date = nullableDateAdapter.fromJson(reader)
        1 -> value = nullableFloatAdapter.fromJson(reader)
        2 -> source = nullableStringAdapter.fromJson(reader)
        3 -> quality = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return MeterRegisterRead(
        date = date,
        value = value,
        source = source,
        quality = quality
    )
  }

  override fun toJson(writer: JsonWriter, value: MeterRegisterRead?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All four keys are written in this order whatever their values, and null handling is left to
    // each delegate adapter.
    writer.beginObject()
    writer.name("date")
    nullableDateAdapter.toJson(writer, value.date)
    writer.name("value")
    nullableFloatAdapter.toJson(writer, value.value)
    writer.name("source")
    nullableStringAdapter.toJson(writer, value.source)
    writer.name("quality")
    nullableStringAdapter.toJson(writer, value.quality)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(MeterRegisterRead)"
}
