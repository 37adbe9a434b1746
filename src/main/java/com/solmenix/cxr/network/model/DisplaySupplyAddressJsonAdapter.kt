/*
 * Reads and writes DisplaySupplyAddress as a JSON object through Moshi. fromJson matches each name
 * against an option list by index, hands the value to a nullable String or Int delegate, and
 * builds the address once the object closes; toJson writes the eight names in the same order. No
 * property is required, so an empty object {} yields an address with every field null. Names not
 * in the list are skipped, so extra server fields do not break parsing.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class DisplaySupplyAddressJsonAdapter(moshi: Moshi) :
    JsonAdapter<DisplaySupplyAddress>() {
    /**
     * The branch numbers in fromJson are indexes into this list; billingEnginePropertyId is index
     * 7, so the list order must stay in step with those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("address1", "address2", "address3",
        "address4", "address5", "postcode", "propertyType", "billingEnginePropertyId")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "address1")
    /**
     * The boxed Integer type lets a JSON null become a Kotlin null.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(),
            "billingEnginePropertyId")

    override fun fromJson(reader: JsonReader): DisplaySupplyAddress {
        var address1: String? = null
        var address2: String? = null
        var address3: String? = null
        var address4: String? = null
        var address5: String? = null
        var postcode: String? = null
        var propertyType: String? = null
        var billingEnginePropertyId: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A result of -1 means the name is unknown.
            when (reader.selectName(options)) {
                -1 -> {
// Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // Each branch just reassigns, so a duplicate name keeps its last value.
                0 -> address1 = nullableStringAdapter.fromJson(reader)
                1 -> address2 = nullableStringAdapter.fromJson(reader)
                2 -> address3 = nullableStringAdapter.fromJson(reader)
                3 -> address4 = nullableStringAdapter.fromJson(reader)
                4 -> address5 = nullableStringAdapter.fromJson(reader)
                5 -> postcode = nullableStringAdapter.fromJson(reader)
                6 -> propertyType = nullableStringAdapter.fromJson(reader)
                // Moshi's Int handling rejects numbers that are not whole or do not fit in an Int,
                // throwing from here.
                7 -> billingEnginePropertyId = nullableIntAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return DisplaySupplyAddress(
            address1 = address1,
            address2 = address2,
            address3 = address3,
            address4 = address4,
            address5 = address5,
            postcode = postcode,
            propertyType = propertyType,
            billingEnginePropertyId = billingEnginePropertyId
        )
    }

    override fun toJson(writer: JsonWriter, value: DisplaySupplyAddress?) {
        // A null address throws; wrapping the adapter with nullSafe() writes JSON null instead.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Null fields are dropped from the output unless the writer has serializeNulls turned on.
        writer.beginObject()
        writer.name("address1")
        nullableStringAdapter.toJson(writer, value.address1)
        writer.name("address2")
        nullableStringAdapter.toJson(writer, value.address2)
        writer.name("address3")
        nullableStringAdapter.toJson(writer, value.address3)
        writer.name("address4")
        nullableStringAdapter.toJson(writer, value.address4)
        writer.name("address5")
        nullableStringAdapter.toJson(writer, value.address5)
        writer.name("postcode")
        nullableStringAdapter.toJson(writer, value.postcode)
        writer.name("propertyType")
        nullableStringAdapter.toJson(writer, value.propertyType)
        writer.name("billingEnginePropertyId")
        nullableIntAdapter.toJson(writer, value.billingEnginePropertyId)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(DisplaySupplyAddress)"
    }
}
