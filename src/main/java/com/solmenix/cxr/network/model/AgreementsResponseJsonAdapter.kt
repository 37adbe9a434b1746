/*
 * Reads and writes AgreementsResponse as a JSON object whose only recognised key is results, and
 * delegates the list to a Moshi-built adapter for List<Agreement>. Other keys are skipped. A
 * missing or null results fails with a JsonDataException that names the reader path.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

internal class AgreementsResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AgreementsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("results")

  private val listOfAgreementAdapter: JsonAdapter<List<Agreement>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Agreement::class.java), emptySet(),
      "results")

  override fun fromJson(reader: JsonReader): AgreementsResponse {
    var results: List<Agreement>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Null and absence fail separately: a null value fails here, and a missing key fails at
        // construction after endObject.
        0 -> results = listOfAgreementAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'results' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // endObject consumes the closing brace, so an enclosing reader resumes after this object.
    reader.endObject()
    return AgreementsResponse(
        results = results ?: throw JsonDataException(
            "Required property 'results' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: AgreementsResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("results")
    listOfAgreementAdapter.toJson(writer, value.results)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(AgreementsResponse)"
}
