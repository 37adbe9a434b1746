/*
 * Converts MeterRegister to and from a JSON object with Moshi. fromJson collects each known field
 * into a local, skips unknown names, then builds the register. It rejects digits or decimalPlaces
 * when they are missing or null. toJson writes the five fields in a fixed order through the same
 * delegate adapters and refuses a null register.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

@OptIn(ExperimentalStdlibApi::class)
internal class MeterRegisterJsonAdapter(moshi: Moshi) : JsonAdapter<MeterRegister>() {
  /**
   * The position of each name here is the index selectName returns, so the when branches below
   * must follow this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("industryId", "digits",
      "decimalPlaces", "rateName", "reads")

  /**
   * Shared by industryId and rateName.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(),
      "industryId")

  /**
   * Used for both digits and decimalPlaces; a JSON null read through it is turned into a
   * JsonDataException below.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "digits")

  private val nullableListOfMeterRegisterReadAdapter:
      JsonAdapter<List<MeterRegisterRead>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, MeterRegisterRead::class.java),
      emptySet(), "reads")

  override fun fromJson(reader: JsonReader): MeterRegister {
    // Locals start null, so a digits or decimalPlaces that is still null after the loop means its
    // key never appeared.
    var industryId: String? = null
    var digits: Int? = null
    var decimalPlaces: Int? = null
    var rateName: String? = null
    var reads: List<MeterRegisterRead>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A key seen twice is simply reassigned, so its last value wins.
      when (reader.selectName(options)) {
        0 -> industryId = nullableStringAdapter.fromJson(reader)
        1 -> digits = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'digits' was null at ${reader.path}")
        2 -> decimalPlaces = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'decimalPlaces' was null at ${reader.path}")
        3 -> rateName = nullableStringAdapter.fromJson(reader)
        4 -> reads = nullableListOfMeterRegisterReadAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // The closing brace is consumed before construction, so a missing required field is reported
    // only after the whole object has been read.
    reader.endObject()
    return MeterRegister(
        industryId = industryId,
        digits = digits ?: throw JsonDataException(
            "Required property 'digits' missing at ${reader.path}"),
        decimalPlaces = decimalPlaces ?: throw JsonDataException(
            "Required property 'decimalPlaces' missing at ${reader.path}"),
        rateName = rateName,
        reads = reads
    )
  }

  override fun toJson(writer: JsonWriter, value_: MeterRegister?) {
    // Rejects null instead of writing a JSON null, leaving null handling to a nullSafe() wrapper.
    if (value_ == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("industryId")
    nullableStringAdapter.toJson(writer, value_.industryId)
    writer.name("digits")
    intAdapter.toJson(writer, value_.digits)
    writer.name("decimalPlaces")
    intAdapter.toJson(writer, value_.decimalPlaces)
    writer.name("rateName")
    nullableStringAdapter.toJson(writer, value_.rateName)
    writer.name("reads")
    nullableListOfMeterRegisterReadAdapter.toJson(writer, value_.reads)
    writer.endObject()
  }

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("MeterRegister").append(')') }
}
