/*
 * Reads and writes a meter read payload as a JSON object with the keys id, readValues and
 * fuelType, passing each value to a Moshi adapter that is built once in the constructor. fromJson
 * accepts the keys in any order, requires id and readValues, skips unknown keys, and replaces the
 * constructed fuelType only when that key appeared. toJson writes all three keys in a fixed order.
 */
package com.solmenix.cxr.data.repositories.activityfeed

import com.solmenix.cxr.meterread.FuelType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class MeterReadActivityPayloadJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MeterReadActivityPayload>() {

    /**
     * selectName returns the index of the matched name here, so this order must match the 0, 1 and
     * 2 branches in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "readValues", "fuelType")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "id")

    private val listOfMetersAcceptedAdapter: JsonAdapter<List<MeterReadActivityPayload.MetersAccepted>> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                MeterReadActivityPayload.MetersAccepted::class.java
            ),
            emptySet(),
            "readValues"
        )

    private val nullableFuelTypeAdapter: JsonAdapter<FuelType?> =
        moshi.adapter(
            FuelType::class.java,
            emptySet(),
            "fuelType"
        )

    override fun fromJson(reader: JsonReader): MeterReadActivityPayload? {
        var id: String? = null
        var readValues: List<MeterReadActivityPayload.MetersAccepted>? = null
        // This is a separate flag because a null fuelType alone cannot tell an absent key from one
        // that was present.
        var hasFuelType = false
        var fuelType: FuelType? = null

        reader.beginObject()

        while (reader.hasNext()) {
            // Unknown keys give -1, and both the key and its value are skipped, so extra fields in
            // the JSON are ignored.
            when (reader.selectName(options)) {
                0 -> id = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
                1 -> readValues = listOfMetersAcceptedAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'readValues' was null at ${reader.path}")
                2 -> { fuelType = nullableFuelTypeAdapter.fromJson(reader); hasFuelType = true }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()

        // A missing key is only detected after the whole object has been read; an explicit null
        // was already rejected inside the loop.
        if (id == null) throw JsonDataException("Required property 'id' missing at ${reader.path}")
        if (readValues == null) throw JsonDataException("Required property 'readValues' missing at ${reader.path}")

        // Construct with defaults, then override fuelType if present
        val result = MeterReadActivityPayload(id = id, readValues = readValues)
        // For example, with no fuelType key the value set by the constructor stays; with the key
        // present, whatever the adapter returned replaces it.
        result.fuelType = if (hasFuelType) fuelType else result.fuelType
        return result
    }

    override fun toJson(writer: JsonWriter, value: MeterReadActivityPayload?) {
        if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("readValues")
        listOfMetersAcceptedAdapter.toJson(writer, value.readValues)
        writer.name("fuelType")
        nullableFuelTypeAdapter.toJson(writer, value.fuelType)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(MeterReadActivityPayload)"
}
