/*
 * Reads and writes LoginResponseClaim as a JSON object with one required customerId string, using
 * the same streaming pattern as the LoginJWT adapter.
 */
package com.solmenix.cxr.login

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

@Suppress("DEPRECATION")
class LoginResponseClaimJsonAdapter(moshi: Moshi) : JsonAdapter<LoginResponseClaim>() {
  private val options: JsonReader.Options = JsonReader.Options.of("customerId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "customerId")

  override fun fromJson(reader: JsonReader): LoginResponseClaim {
    var customerId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Any key other than customerId gets -1 and is skipped with its value, so extra fields in
      // the claim are ignored; a JSON null customerId throws immediately.
      when (reader.selectName(options)) {
        0 -> customerId = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'customerId' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An empty object {} throws here. When this runs inside LoginJWT.fromToken, that exception is
    // caught and the whole token decodes to null.
    return LoginResponseClaim(
        customerId = customerId ?: throw JsonDataException(
            "Required property 'customerId' missing at ${reader.path}")
    )
  }

  /**
   * A null value throws; wrap the adapter with nullSafe() to write null.
   */
  override fun toJson(writer: JsonWriter, value: LoginResponseClaim?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("customerId")
    stringAdapter.toJson(writer, value.customerId)
    writer.endObject()
  }

  override fun toString(): String = buildString {
    append("GeneratedJsonAdapter(").append("LoginResponseClaim").append(')')
  }
}
