/*
 * Reads and writes PhoneNumbers as a JSON object with three optional string fields, using one
 * nullable string adapter for all of them. fromJson accepts the keys in any order and ignores
 * unknown ones. A key that is absent or null leaves that number null. toJson always writes all
 * three names and writes null for a missing number.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PhoneNumbersJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PhoneNumbers>() {
    /**
     * Positions 0 to 2 select the when branches in fromJson and must stay in step with them.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("home", "mobile", "work")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "home")

    override fun toString(): String = "GeneratedJsonAdapter(PhoneNumbers)"

    override fun fromJson(reader: JsonReader): PhoneNumbers {

        var home: String? = null
        var mobile: String? = null
        var work: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Nothing here is required, so {"mobile":"123"} gives home and work as null and never
            // throws.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> home = nullableStringAdapter.fromJson(reader)
                1 -> mobile = nullableStringAdapter.fromJson(reader)
                2 -> work = nullableStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return PhoneNumbers(
            home = home,
            mobile = mobile,
            work = work
        )

    }

    override fun toJson(writer: JsonWriter, value: PhoneNumbers?) {
        if (value == null) {
            // A null PhoneNumbers is rejected; wrap the adapter with nullSafe to allow it.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("home")
        nullableStringAdapter.toJson(writer, value.home)
        writer.name("mobile")
        nullableStringAdapter.toJson(writer, value.mobile)
        writer.name("work")
        nullableStringAdapter.toJson(writer, value.work)
        writer.endObject()
    }
}
