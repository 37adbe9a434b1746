/*
 * Converts a Meter to and from a JSON object with Moshi. Reading matches each key by its index in
 * a fixed options table. It hands each value to a String adapter or a List-of-MeterRegister
 * adapter, both taken from the supplied Moshi at construction. The Meter is built only after the
 * object closes, so a missing or null industryId fails with JsonDataException while registers may
 * stay null.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class MeterJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Meter>() {
    /**
     * selectName returns positions in this table, 0 for industryId and 1 for registers, which the
     * when branches in fromJson rely on.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("industryId",
            "registers")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "industryId")

    private val nullableListOfMeterRegisterAdapter: JsonAdapter<List<MeterRegister>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, MeterRegister::class.java),
            emptySet(), "registers")

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("Meter").append(')')
    }

    override fun fromJson(reader: JsonReader): Meter {
        var industryId: String? = null
        var registers: List<MeterRegister>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null fails here with the current path, while an absent key is
                // caught only after the loop.
                0 -> industryId = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                "Non-null value 'industryId' was null at " + reader.path)
                1 -> registers = nullableListOfMeterRegisterAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Consuming both the name and its value keeps the reader aligned for the next
                    // key. A repeated known key simply overwrites the earlier value.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Meter(
                industryId = industryId ?: throw JsonDataException(
                "Required property 'industryId' missing at " + reader.path),
                registers = registers
                )
    }

    override fun toJson(writer: JsonWriter, value: Meter?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("industryId")
        stringAdapter.toJson(writer, value.industryId)
        writer.name("registers")
        nullableListOfMeterRegisterAdapter.toJson(writer, value.registers)
        writer.endObject()
    }
}
