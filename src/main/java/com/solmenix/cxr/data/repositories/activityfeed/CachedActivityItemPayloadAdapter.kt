/*
 * Reads and writes cached activity payloads whose JSON carries no explicit type field, so the
 * concrete subtype is inferred from which marker key appears first. fromJson scans a peeked copy
 * of the reader to pick the type, then decodes the real reader with that subtype's adapter. toJson
 * chooses the adapter from the value's runtime class. Each call builds a new per-type adapter from
 * the shared moshi.
 */
package com.solmenix.cxr.data.repositories.activityfeed

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException

internal class CachedActivityItemPayloadAdapter(private val moshi: Moshi) : JsonAdapter<ActivityPayload>() {
    override fun fromJson(reader: JsonReader): ActivityPayload? {
        // peekJson gives an independent reader, so the type scan consumes nothing and the original
        // reader stays at the start of the object.
        val type = findItemType(reader.peekJson())
        if (type != null) {
            // This when is used as a value without an else, so it must cover every
            // ActivityItemType constant.
            return when (type) {
                ActivityItemType.METER_READ -> {
                    MeterReadActivityPayloadJsonAdapter(moshi).fromJson(reader)
                }
                ActivityItemType.BILL -> {
                    BillActivityPayloadJsonAdapter(moshi).fromJson(reader)
                }
                ActivityItemType.PAYMENT -> {
                    PaymentActivityPayloadJsonAdapter(moshi).fromJson(reader)
                }
                ActivityItemType.SUPPLY -> {
                    SupplyPayloadJsonAdapter(moshi).fromJson(reader)
                }
            }
        }
        // An object with no marker key is skipped whole, and the null result lets the caller drop
        // the item.
        reader.skipValue()
        return null
    }

    override fun toJson(writer: JsonWriter, value: ActivityPayload?) {
        // A null value or any other subtype writes nothing.
        when (value) {
            is PaymentActivityPayload -> {
                PaymentActivityPayloadJsonAdapter(moshi).toJson(writer, value)
            }
            is BillActivityPayload -> {
                BillActivityPayloadJsonAdapter(moshi).toJson(writer, value)
            }
            is MeterReadActivityPayload -> {
                MeterReadActivityPayloadJsonAdapter(moshi).toJson(writer, value)
            }
            is SupplyPayload -> {
                SupplyPayloadJsonAdapter(moshi).toJson(writer, value)
            }
            else -> {
                // Don't recognise this type, ignore it.
            }
        }
    }

    companion object {
        /**
         * These values are the indices of the names in the options list built in findItemType.
         */
        private const val paymentValue = 0
        private const val topUpValue = 1
        private const val meterReadValue = 2
        private const val billValue = 3
        private const val supplyValue = 4
        private const val noneValue = -1

        @Throws(IOException::class)
        fun findItemType(reader: JsonReader): ActivityItemType? {
            // The first marker key met in the JSON decides the type, not its place in this list.
            // For example, an object with "readValues" before "periodTo" is read as METER_READ,
            // and both "paymentStatus" and "provider" map to PAYMENT.
            val options = JsonReader.Options.of("paymentStatus", "provider", "readValues", "periodTo", "billingEntity")
            // The reader must be positioned at the start of an object.
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(options)) {
                    paymentValue -> {
                        return ActivityItemType.PAYMENT
                    }
                    topUpValue -> {
                        return ActivityItemType.PAYMENT
                    }
                    meterReadValue -> {
                        return ActivityItemType.METER_READ
                    }
                    billValue -> {
                        return ActivityItemType.BILL
                    }
                    supplyValue -> {
                        return ActivityItemType.SUPPLY
                    }
                    else -> {
                        // Keys that are not markers are passed over and the scan continues.
                        reader.skipValue()
                    }
                }
            }
            // The reader is left partway through the object, which only affects the peeked copy.
            return null
        }
    }
}
