/*
 * Converts a ResultsListResponse of any element type by building a list adapter from the element
 * type given at construction. fromJson requires the results key and a non-null list and skips
 * every other key. toJson writes only that key.
 */
package com.solmenix.cxr.business.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

@Suppress("ArrayInDataClass", "DEPRECATION", "unused", "RedundantVisibilityModifier",
    "REDUNDANT_PROJECTION")
/**
 * types must hold at least one entry, because its first element stands in for T at runtime where
 * the type parameter itself is erased.
 */
class ResultsListResponseJsonAdapter<T>(
  moshi: Moshi,
  types: Array<Type>
) : JsonAdapter<ResultsListResponse<T>>() {
  private val options: JsonReader.Options = JsonReader.Options.of("results")

  /**
   * The list adapter is fixed to types[0] when this instance is built, so a response with another
   * element type needs its own adapter instance.
   */
  private val listOfTNullableAnyAdapter: JsonAdapter<List<T>> =
    moshi.adapter<List<T>>(Types.newParameterizedType(List::class.java, types[0]),
        emptySet(), "results")

  override fun toString(): String = "GeneratedJsonAdapter(ResultsListResponse)"

  override fun fromJson(reader: JsonReader): ResultsListResponse<T> {
    var results: List<T>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> results = listOfTNullableAnyAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'results' was null at " + reader.path)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An empty JSON array is accepted and yields an empty results list; only a null or absent
    // results key fails.
    return ResultsListResponse(
        results = results ?: throw JsonDataException("Required property 'results' missing at " + reader.path)
    )
  }

  override fun toJson(writer: JsonWriter, value: ResultsListResponse<T>?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("results")
    listOfTNullableAnyAdapter.toJson(writer, value.results)
    writer.endObject()
  }
}
