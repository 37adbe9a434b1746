/*
 * Converts BillingAddress to and from a JSON object whose seven keys are all optional strings. One
 * nullable String adapter is shared by every field. Reading matches each key by index against the
 * option list, skips unknown keys, and builds the address after the object closes. Writing emits
 * all seven keys in declaration order.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException

class BillingAddressJsonAdapter(moshi: Moshi) : JsonAdapter<BillingAddress>() {
    /**
     * The order here fixes the indices 0 to 6 used in fromJson, so the two must stay in step.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("careOf",
        "address1", "address2", "address3", "address4", "address5", "postcode")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "careOf")

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): BillingAddress {
        var careOf: String? = null
        var address1: String? = null
        var address2: String? = null
        var address3: String? = null
        var address4: String? = null
        var address5: String? = null
        var postcode: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A key not in the list returns -1 and is skipped together with its value. A repeated
            // key overwrites the earlier value.
            when (reader.selectName(this.options)) {
            -1 -> {
                reader.skipName()
                reader.skipValue()
            }
            0 -> careOf = this.nullableStringAdapter.fromJson(reader)
            1 -> address1 = this.nullableStringAdapter.fromJson(reader)
            2 -> address2 = this.nullableStringAdapter.fromJson(reader)
            3 -> address3 = this.nullableStringAdapter.fromJson(reader)
            4 -> address4 = this.nullableStringAdapter.fromJson(reader)
            5 -> address5 = this.nullableStringAdapter.fromJson(reader)
            6 -> postcode = this.nullableStringAdapter.fromJson(reader)
        }
        }
        reader.endObject()
        // Absent keys and explicit nulls both end up as null. So {} yields an address whose
        // getFullAddress returns an empty string.
        return BillingAddress(
                careOf = careOf,
                address1 = address1,
                address2 = address2,
                address3 = address3,
                address4 = address4,
                address5 = address5,
                postcode = postcode)
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: BillingAddress?) {
        // A null input throws rather than being written as JSON null; apply nullSafe() to this
        // adapter to allow it.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            // Each name is followed directly by its value, as JsonWriter requires, in the same
            // order as the option list.
            writer.beginObject()
            writer.name("careOf")
            this.nullableStringAdapter.toJson(writer, value.careOf)
            writer.name("address1")
            this.nullableStringAdapter.toJson(writer, value.address1)
            writer.name("address2")
            this.nullableStringAdapter.toJson(writer, value.address2)
            writer.name("address3")
            this.nullableStringAdapter.toJson(writer, value.address3)
            writer.name("address4")
            this.nullableStringAdapter.toJson(writer, value.address4)
            writer.name("address5")
            this.nullableStringAdapter.toJson(writer, value.address5)
            writer.name("postcode")
            this.nullableStringAdapter.toJson(writer, value.postcode)
            writer.endObject()
        }
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(BillingAddress)"
    }
}
