/*
 * Converts MeterPoint to and from a JSON object for Moshi. The constructor fetches one delegate
 * adapter per value type from the given Moshi instance, and both directions reuse them. fromJson
 * matches each key to an index, stores the decoded value in a local, and builds the object once
 * both required properties are present. toJson writes all eleven keys in the same fixed order.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.Date

class MeterPointJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<MeterPoint>() {
    /**
     * The position of each name here is the index selectName returns, so index 0 through 10 must
     * line up with the when branches in fromJson; for example, "fromDate" is index 3. Reordering
     * this list without changing those branches sends values into the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "meterPointIndustryId",
        "fuelType",
        "agreementId",
        "fromDate",
        "toDate",
        "operationType",
        "meterPointServiceType",
        "gridSupplyPointGroup",
        "meters",
        "displaySupplyAddress",
        "meterPointSignedPayload",
    )

    /**
     * This comes from the same moshi.adapter(String) call as nullableStringAdapter, so it does not
     * reject JSON null on its own; fromJson checks for null explicitly after each read.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "meterPointIndustryId",
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "fuelType",
    )

    private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter(
        Date::class.java,
        emptySet(),
        "fromDate",
    )

    private val nullableListOfMeterAdapter: JsonAdapter<List<Meter>?> = moshi.adapter(
        Types.newParameterizedType(List::class.java, Meter::class.java),
        emptySet(),
        "meters",
    )

    private val nullableDisplaySupplyAddressAdapter: JsonAdapter<DisplaySupplyAddress?> =
        moshi.adapter(
            DisplaySupplyAddress::class.java,
            emptySet(),
            "displaySupplyAddress",
        )

    /**
     * Despite the non-null type, fromJson still checks for a null result, because a JSON null can
     * come back through the delegate.
     */
    private val meterPointSignedPayloadAdapter: JsonAdapter<MeterPointSignedPayload> = moshi
        .adapter(MeterPointSignedPayload::class.java, emptySet(), "meterPointSignedPayload")

    override fun toString(): String = "GeneratedJsonAdapter(MeterPoint)"

    @Suppress("ComplexMethod")
    override fun fromJson(reader: JsonReader): MeterPoint {
        // Every local starts as null, so for optional fields a missing key and an explicit JSON
        // null both end up null in the result.
        var meterPointIndustryId: String? = null
        var fuelType: String? = null
        var agreementId: String? = null
        var fromDate: Date? = null
        var toDate: Date? = null
        var operationType: String? = null
        var meterPointServiceType: String? = null
        var gridSupplyPointGroup: String? = null
        var meters: List<Meter>? = null
        var displaySupplyAddress: DisplaySupplyAddress? = null
        var meterPointSignedPayload: MeterPointSignedPayload? = null

        reader.beginObject()
        // If a key appears twice, the later value overwrites the earlier one, because each branch
        // simply reassigns its local.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    meterPointIndustryId = stringAdapter.fromJson(reader)
                    // An explicit JSON null for this required field fails here, and the message
                    // carries the reader path, such as $.meterPoint.meterPointIndustryId.
                    if (meterPointIndustryId == null) {
                        throw JsonDataException(
                            "Non-null value 'meterPointIndustryId' was null at " + reader.path,
                        )
                    }
                }

                1 -> fuelType = nullableStringAdapter.fromJson(reader)

                2 -> agreementId = nullableStringAdapter.fromJson(reader)

                3 -> fromDate = nullableDateAdapter.fromJson(reader)

                4 -> toDate = nullableDateAdapter.fromJson(reader)

                5 -> operationType = nullableStringAdapter.fromJson(reader)

                6 -> meterPointServiceType = nullableStringAdapter.fromJson(reader)

                7 -> gridSupplyPointGroup = nullableStringAdapter.fromJson(reader)

                8 -> meters = nullableListOfMeterAdapter.fromJson(reader)

                9 -> displaySupplyAddress = nullableDisplaySupplyAddressAdapter.fromJson(reader)

                10 -> {
                    meterPointSignedPayload = meterPointSignedPayloadAdapter.fromJson(reader)
                    if (meterPointSignedPayload == null) {
                        throw JsonDataException(
                            "Non-null value 'meterPointSignedPayload' was null at " + reader.path,
                        )
                    }
                }

                -1 -> {
                    // selectName returns -1 without consuming the name, so both the name and its
                    // value must be skipped. Unknown keys are then ignored rather than rejected.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // This is reached only when the key never appeared, because a present-but-null value
        // already threw inside the loop.
        if (meterPointIndustryId == null) {
            throw JsonDataException(
                "Required property 'meterPointIndustryId' missing at " + reader.path,
            )
        }

        if (meterPointSignedPayload == null) {
            throw JsonDataException(
                "Required property 'meterPointSignedPayload' missing at " + reader.path,
            )
        }

        // After the two checks above, Kotlin smart-casts both required locals to non-null, so they
        // can be passed to the non-null constructor parameters.
        return MeterPoint(
            meterPointIndustryId = meterPointIndustryId,
            fuelType = fuelType,
            agreementId = agreementId,
            fromDate = fromDate,
            toDate = toDate,
            operationType = operationType,
            meterPointServiceType = meterPointServiceType,
            gridSupplyPointGroup = gridSupplyPointGroup,
            meters = meters,
            displaySupplyAddress = displaySupplyAddress,
            meterPointSignedPayload = meterPointSignedPayload,
        )
    }

    /**
     * Unlike fromJson, a null MeterPoint is refused outright rather than written as JSON null;
     * wrapping the adapter with nullSafe() handles that case before this method is called.
     */
    override fun toJson(writer: JsonWriter, value: MeterPoint?) {
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values.",
            )
        }
        // Every key is emitted, even when its property is null. How a null value appears in the
        // output is left to the delegate adapter and the writer's settings.
        writer.beginObject()
        writer.name("meterPointIndustryId")
        stringAdapter.toJson(writer, value.meterPointIndustryId)
        writer.name("fuelType")
        nullableStringAdapter.toJson(writer, value.fuelType)
        writer.name("agreementId")
        nullableStringAdapter.toJson(writer, value.agreementId)
        writer.name("fromDate")
        nullableDateAdapter.toJson(writer, value.fromDate)
        writer.name("toDate")
        nullableDateAdapter.toJson(writer, value.toDate)
        writer.name("operationType")
        nullableStringAdapter.toJson(writer, value.operationType)
        writer.name("meterPointServiceType")
        nullableStringAdapter.toJson(writer, value.meterPointServiceType)
        writer.name("gridSupplyPointGroup")
        nullableStringAdapter.toJson(writer, value.gridSupplyPointGroup)
        writer.name("meters")
        nullableListOfMeterAdapter.toJson(writer, value.meters)
        writer.name("displaySupplyAddress")
        nullableDisplaySupplyAddressAdapter.toJson(writer, value.displaySupplyAddress)
        writer.name("meterPointSignedPayload")
        // Keys are written in the same order as options, so this output reads back through
        // fromJson to an equal MeterPoint.
        meterPointSignedPayloadAdapter.toJson(writer, value.meterPointSignedPayload)
        writer.endObject()
    }
}
