/*
 * Moshi adapter that reads and writes AccountsResponse as an object holding one "results" array of
 * StandardAccount values, handing the list itself to a parameterized List adapter. fromJson skips
 * unknown keys and throws JsonDataException when "results" is absent or null, and toJson refuses a
 * null value.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

@Suppress(
  "DEPRECATION", "PLATFORM_CLASS_MAPPED_TO_KOTLIN", "UNCHECKED_CAST", "USELESS_CAST",
  "RedundantVisibilityModifier", "PropertyName"
)
public class AccountsResponseJsonAdapter(moshi: Moshi) : JsonAdapter<AccountsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("results")

  private val listOfStandardAccountAdapter: JsonAdapter<List<StandardAccount>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, StandardAccount::class.java),
      emptySet(), "accounts")

  public override fun fromJson(reader: JsonReader): AccountsResponse {
    var accounts: List<StandardAccount>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns 0 for "results" and -1 for any other key, and a repeated "results" key
      // overwrites the earlier list.
      when (reader.selectName(options)) {
        0 -> accounts = listOfStandardAccountAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'accounts' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Checked only after endObject, so the whole object is consumed first; an empty array still
    // passes and gives an empty list.
    return AccountsResponse(
        accounts = accounts ?: throw JsonDataException("Required property 'accounts' missing at ${reader.path}")
    )
  }

  public override fun toJson(writer: JsonWriter, value: AccountsResponse?) {
    // Nulls must be handled by a nullSafe wrapper, not here.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("results")
    listOfStandardAccountAdapter.toJson(writer, value.accounts)
    writer.endObject()
  }

  public override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("AccountsResponse").append(')') }
}
