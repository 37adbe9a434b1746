/*
 * Moshi adapter that converts Address to and from a JSON object with eight optional string keys.
 * fromJson matches each key against the options table by index, reads its value through one shared
 * nullable String adapter and builds the Address once the object closes. toJson writes the eight
 * keys in a fixed order.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

@Suppress(
  "DEPRECATION", "PLATFORM_CLASS_MAPPED_TO_KOTLIN", "UNCHECKED_CAST", "USELESS_CAST",
  "RedundantVisibilityModifier", "PropertyName"
)
public class AddressJsonAdapter(moshi: Moshi) : JsonAdapter<Address>() {
  /**
   * Order matters: selectName returns the index of the matched key, so positions 0 to 7 here must
   * line up with the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("addressline1", "summaryline",
      "number", "premise", "street", "posttown", "county", "postcode")

  /**
   * Shared by all eight fields, since each one is a nullable String.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "addressLineOne")

  public override fun fromJson(reader: JsonReader): Address {
    var addressLineOne: String? = null
    var summaryLine: String? = null
    var number: String? = null
    var premise: String? = null
    var street: String? = null
    var postTown: String? = null
    var county: String? = null
    var postcode: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Missing keys keep their null default and unknown keys return -1 and are skipped, so
      // {"postcode":"AB1","foo":1} yields an Address with only postcode set.
      when (reader.selectName(options)) {
        0 -> addressLineOne = nullableStringAdapter.fromJson(reader)
        1 -> summaryLine = nullableStringAdapter.fromJson(reader)
        2 -> number = nullableStringAdapter.fromJson(reader)
        3 -> premise = nullableStringAdapter.fromJson(reader)
        4 -> street = nullableStringAdapter.fromJson(reader)
        5 -> postTown = nullableStringAdapter.fromJson(reader)
        6 -> county = nullableStringAdapter.fromJson(reader)
        7 -> postcode = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Address(
        addressLineOne = addressLineOne,
        summaryLine = summaryLine,
        number = number,
        premise = premise,
        street = street,
        postTown = postTown,
        county = county,
        postcode = postcode
    )
  }

  public override fun toJson(writer: JsonWriter, value: Address?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Whether null properties appear as JSON nulls or are dropped depends on the writer's
    // serializeNulls setting.
    writer.beginObject()
    writer.name("addressline1")
    nullableStringAdapter.toJson(writer, value.addressLineOne)
    writer.name("summaryline")
    nullableStringAdapter.toJson(writer, value.summaryLine)
    writer.name("number")
    nullableStringAdapter.toJson(writer, value.number)
    writer.name("premise")
    nullableStringAdapter.toJson(writer, value.premise)
    writer.name("street")
    nullableStringAdapter.toJson(writer, value.street)
    writer.name("posttown")
    nullableStringAdapter.toJson(writer, value.postTown)
    writer.name("county")
    nullableStringAdapter.toJson(writer, value.county)
    writer.name("postcode")
    nullableStringAdapter.toJson(writer, value.postcode)
    writer.endObject()
  }

  /**
   * The capacity of 35 matches the length of "GeneratedJsonAdapter(Address)".
   */
  public override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("Address").append(')') }
}
