/*
 * Converts between JSON objects and AgreementProduct values with Moshi: fromJson walks the
 * object's keys, sends each to a delegate adapter chosen by its index in options, and holds the
 * values in locals until the object closes and the result can be built. The delegate adapters are
 * created once from the supplied Moshi instance. toJson writes both keys back in a fixed order and
 * writes meterPoints even when it is null.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

internal class AgreementProductJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AgreementProduct>() {
  /**
   * The index of each name here drives the when in fromJson: 0 is displayName and 1 is
   * meterPoints.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("displayName", "meterPoints")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "displayName")

  private val nullableListOfAgreementMeterPointAdapter:
      JsonAdapter<List<AgreementMeterPoint>?> = moshi.adapter(Types.newParameterizedType(List::class.java,
      AgreementMeterPoint::class.java), emptySet(), "meterPoints")

  override fun fromJson(reader: JsonReader): AgreementProduct {
    var displayName: String? = null
    var meterPoints: List<AgreementMeterPoint>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null is rejected here, while a missing key is caught only after the
        // loop.
        0 -> displayName = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'displayName' was null at ${reader.path}")
        1 -> meterPoints = nullableListOfAgreementMeterPointAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and its value keeps the reader in step for the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return AgreementProduct(
        displayName = displayName ?: throw JsonDataException(
            "Required property 'displayName' missing at ${reader.path}"),
        meterPoints = meterPoints
    )
  }

  override fun toJson(writer: JsonWriter, value: AgreementProduct?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("displayName")
    stringAdapter.toJson(writer, value.displayName)
    writer.name("meterPoints")
    nullableListOfAgreementMeterPointAdapter.toJson(writer, value.meterPoints)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(AgreementProduct)"
}
