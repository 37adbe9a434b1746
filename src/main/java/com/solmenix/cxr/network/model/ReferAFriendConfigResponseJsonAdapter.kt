/*
 * Reads and writes ReferAFriendConfigResponse as a JSON object through Moshi, using one shared
 * String adapter for all four fields. fromJson loops over the keys, matches each by its index in
 * options, and rejects both explicit nulls and missing keys with JsonDataException, so any
 * returned object has every field set. Unknown keys are skipped. toJson writes the four names in a
 * fixed order and refuses a null response.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ReferAFriendConfigResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ReferAFriendConfigResponse>() {
    /**
     * selectName returns indices 0 to 3 in this order, and the when branches below must match
     * them.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("text",
        "image", "termsAndConditions", "referral")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "text")

    override fun fromJson(reader: JsonReader): ReferAFriendConfigResponse {
        var text: String? = null
        var image: String? = null
        var termsAndConditions: String? = null
        var referral: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null fails at once, with the reader's current path in the
                // message.
                0 -> text =
                    stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'text' was null at " + reader.path)
                1 -> image =
                    stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'image' was null at " + reader.path)
                2 -> termsAndConditions =
                    stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'termsAndConditions' was null at " + reader.path)
                3 -> referral =
                    stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'referral' was null at " + reader.path)
                -1 -> { // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // These checks run only after endObject, so a missing key is noticed once the whole object
        // has been read. For {"text":"a"} the first failure is image, and later fields are not
        // checked.
        if (text == null) {
            throw JsonDataException("Required property 'text' missing at " + reader.path)
        }
        if (image == null) {
            throw JsonDataException("Required property 'image' missing at " + reader.path)
        }
        if (termsAndConditions == null) {
            throw JsonDataException("Required property 'termsAndConditions' missing at " + reader.path)
        }
        if (referral == null) {
            throw JsonDataException("Required property 'referral' missing at " + reader.path)
        }
        return ReferAFriendConfigResponse(
            text = text,
            image = image,
            termsAndConditions = termsAndConditions,
            referral = referral
        )
    }

    override fun toJson(writer: JsonWriter, value: ReferAFriendConfigResponse?) {
        // Null is refused rather than written; wrapping the adapter with nullSafe() covers
        // nullable use.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("text")
        stringAdapter.toJson(writer, value.text)
        writer.name("image")
        stringAdapter.toJson(writer, value.image)
        writer.name("termsAndConditions")
        stringAdapter.toJson(writer, value.termsAndConditions)
        writer.name("referral")
        stringAdapter.toJson(writer, value.referral)
        writer.endObject()
    }

    /**
     * The capacity of 53 presizes the builder for the 48-character label.
     */
    override fun toString(): String = buildString(53) {
        append("GeneratedJsonAdapter(").append("ReferAFriendConfigResponse").append(')')
    }
}
