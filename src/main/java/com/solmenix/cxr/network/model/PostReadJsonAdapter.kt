/*
 * Converts PostRead to and from a JSON object with Moshi, handing each field to a nested adapter
 * built once from the supplied Moshi. fromJson walks the object's keys, matching each by its index
 * in options, so unknown keys are skipped and absent keys leave their field null. toJson writes
 * all four names every time and passes null fields on to the nested adapters.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class PostReadJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PostRead>() {
  /**
   * Key order here fixes the indices 0 to 3 that selectName returns in fromJson, so reordering
   * names means reordering the when branches too.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("meterIndustryId",
      "registerIndustryId", "value", "overrideReasons")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "meterIndustryId")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "value")

  /**
   * The parameterized List type lets Moshi find the element adapter for OverrideReason.
   */
  private val nullableListOfOverrideReasonAdapter: JsonAdapter<List<OverrideReason>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, OverrideReason::class.java),
      emptySet(), "overrideReason")

  override fun fromJson(reader: JsonReader): PostRead? {
    var meterIndustryId: String? = null
    var registerIndustryId: String? = null
    var value: Long? = null
    var overrideReason: List<OverrideReason>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // A key that appears twice is read twice, so the last occurrence wins.
      when (reader.selectName(options)) {
        0 -> meterIndustryId = nullableStringAdapter.fromJson(reader)
        1 -> registerIndustryId = nullableStringAdapter.fromJson(reader)
        2 -> value = nullableLongAdapter.fromJson(reader)
        3 -> overrideReason = nullableListOfOverrideReasonAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // No field is required, so an empty object {} yields a PostRead with all four fields null.
    return PostRead(
        meterIndustryId = meterIndustryId,
        registerIndustryId = registerIndustryId,
        value = value,
        overrideReason = overrideReason
    )
  }

  override fun toJson(writer: JsonWriter, value: PostRead?) {
    // Only non-null values are written here; wrapping the adapter with nullSafe() writes JSON null
    // instead of reaching this throw.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("meterIndustryId")
    nullableStringAdapter.toJson(writer, value.meterIndustryId)
    writer.name("registerIndustryId")
    nullableStringAdapter.toJson(writer, value.registerIndustryId)
    writer.name("value")
    nullableLongAdapter.toJson(writer, value.value)
    writer.name("overrideReasons")
    nullableListOfOverrideReasonAdapter.toJson(writer, value.overrideReason)
    writer.endObject()
  }

  /**
   * The capacity of 40 presizes the builder for the 30-character label.
   */
  override fun toString(): String = buildString(40) {
    append("GeneratedJsonAdapter(").append("PostRead").append(')')
  }
}
