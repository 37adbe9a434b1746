/*
 * Converts EmailExists to and from a JSON object with one required boolean key. fromJson walks the
 * object's keys and matches them against a prebuilt options table. It reads the matched value
 * through a Moshi-supplied boolean adapter and skips every other key. toJson writes the same
 * single key back. The options table and the boolean adapter are built once per adapter instance
 * and reused on every call.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class EmailExistsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<EmailExists>() {
    /**
     * selectName returns the index into this table, so 0 means emailExists and -1 means any key
     * not listed.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("emailExists")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(
            Boolean::class.javaPrimitiveType,
            emptySet(),
            "emailExists",
        )

    override fun fromJson(reader: JsonReader): EmailExists {
        var emailExists: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null is rejected here; a key that is absent altogether is
                    // caught separately after the loop, when the local is still null.
                    emailExists =
                        booleanAdapter.fromJson(
                            reader,
                        ) ?: throw JsonDataException("Non-null value 'emailExists' was null at ${reader.path}")
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return EmailExists(
            emailExists = emailExists ?: throw JsonDataException("Required property 'emailExists' missing at ${reader.path}"),
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value: EmailExists?,
    ) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("emailExists")
        booleanAdapter.toJson(
            writer,
            value.emailExists,
        )
        writer.endObject()
    }

    override fun toString(): String =
        "GeneratedJsonAdapter(EmailExists)"
}
