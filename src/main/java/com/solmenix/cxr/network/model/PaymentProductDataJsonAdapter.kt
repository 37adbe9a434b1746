/*
 * Converts PaymentProductData to and from a JSON object that holds one required string field.
 * fromJson collects that field into a nullable local while it scans the keys, then checks that the
 * field was found once the object closes. toJson writes the field on every call.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PaymentProductDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PaymentProductData>() {
  /**
   * Position 0 in this table is the index that selectName returns for meterPointIndustryId.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("meterPointIndustryId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "meterPointIndustryId")

  override fun fromJson(reader: JsonReader): PaymentProductData {
    var meterPointIndustryId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null fails here at the value's path, which is reported separately from
        // a key that is absent.
        0 -> meterPointIndustryId = stringAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'meterPointIndustryId' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If the key never appeared, the local is still null and construction throws; if the key
    // repeats, the last value wins.
    return PaymentProductData(
        meterPointIndustryId = meterPointIndustryId ?: throw
          JsonDataException("Required property 'meterPointIndustryId' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: PaymentProductData?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("meterPointIndustryId")
    stringAdapter.toJson(writer, value.meterPointIndustryId)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(PaymentProductData)"
}
