/*
 * Converts BillsResponse to and from JSON using Moshi's streaming reader and writer. Each list
 * element is handled by whatever adapter the Moshi instance supplies for Bill. Reading walks the
 * object's names once and keeps only "results". It fails if that key is absent or null.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class BillsResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<BillsResponse>() {
  /**
   * selectName returns index 0 for "results" and -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("results")

  private val listOfBillAdapter: JsonAdapter<List<Bill>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Bill::class.java), emptySet(),
      "results")

  override fun fromJson(reader: JsonReader): BillsResponse {
    var results: List<Bill>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A later duplicate "results" key overwrites an earlier one.
          results = listOfBillAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'results' was null at ${reader.path}")
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A missing key leaves results null, so reading fails here after the object is closed.
    return BillsResponse(
        results = results ?: throw
            JsonDataException("Required property 'results' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: BillsResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("results")
    listOfBillAdapter.toJson(writer, value.results)
    writer.endObject()
  }

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("BillsResponse").append(')') }
}
