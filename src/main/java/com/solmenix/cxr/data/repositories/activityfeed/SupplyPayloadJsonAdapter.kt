/*
 * Converts SupplyPayload to and from a JSON object whose only known field is billingEntity,
 * passing the value to Moshi's nullable String adapter. Reading accepts fields in any order, skips
 * unknown names and leaves billingEntity null when the field is absent. Writing always emits the
 * field, as JSON null when it has no value, and rejects a null payload.
 */
package com.solmenix.cxr.data.repositories.activityfeed

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SupplyPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<SupplyPayload>() {
  /**
   * selectName returns index 0 here for billingEntity and -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("billingEntity")

  private val nullableStringAdapter: JsonAdapter<String?>
      = moshi.adapter(String::class.java, emptySet(), "billingEntity")

  override fun fromJson(reader: JsonReader): SupplyPayload {
    var billingEntity: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A repeated billingEntity key overwrites the earlier value, so the last one wins.
        0 -> billingEntity = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return SupplyPayload(
        billingEntity = billingEntity
    )
  }

  override fun toJson(writer: JsonWriter, value: SupplyPayload?) {
    if (value == null) {
      // Callers needing null support must wrap this adapter with nullSafe().
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("billingEntity")
    nullableStringAdapter.toJson(writer, value.billingEntity)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(SupplyPayload)"
}
