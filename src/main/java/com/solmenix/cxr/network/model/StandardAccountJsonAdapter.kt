/*
 * Reads and writes StandardAccount JSON by hand over Moshi's streaming API. Because
 * StandardAccount carries @JsonClass(generateAdapter = true), Moshi finds this class through its
 * name and builds it with the Moshi instance. It then asks that instance for one delegate adapter
 * per property type. fromJson matches each key against the fixed options table and collects values
 * into nullable locals. It then checks that every required property was present. toJson writes all
 * ten keys in table order.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.util.Date

class StandardAccountJsonAdapter(moshi: Moshi) : JsonAdapter<StandardAccount>() {
    /**
     * selectName returns the index of a name in this list, so the when branches in fromJson depend
     * on this exact order.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "id",
            "toDate",
            "fromDate",
            "balance",
            "displayNumber",
            "billingMethod",
            "paymentMethod",
            "displayBillingAddress",
            "isClosed",
            "isCancelled",
        )

    /**
     * Shared by id, displayNumber and billingMethod.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java,
            emptySet(), "id",
        )

    /**
     * Both Date adapters depend on the Moshi instance having an adapter for java.util.Date
     * registered, because Moshi provides none by default.
     */
    private val nullableDateAdapter: JsonAdapter<Date?> =
        moshi.adapter(
            Date::class.java,
            emptySet(), "toDate",
        )

    private val dateAdapter: JsonAdapter<Date> =
        moshi.adapter(
            Date::class.java,
            emptySet(), "fromDate",
        )

    /**
     * Uses the primitive double type, and Moshi boxes the result to Double.
     */
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(
            Double::class.javaPrimitiveType,
            emptySet(), "balance",
        )

    private val nullableAccountPaymentMethodAdapter: JsonAdapter<AccountPaymentMethod?> =
        moshi.adapter(
            AccountPaymentMethod::class.java,
            emptySet(), "paymentMethod",
        )

    private val billingAddressAdapter: JsonAdapter<BillingAddress> =
        moshi.adapter(
            BillingAddress::class.java,
            emptySet(), "displayBillingAddress",
        )

    /**
     * Shared by isClosed and isCancelled.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(
            Boolean::class.javaObjectType,
            emptySet(), "isClosed",
        )


    /**
     * The locals start as null, so a required property that never appears can be told apart at the
     * end. If a key appears twice, the later value overwrites the earlier one.
     */
    override fun fromJson(reader: JsonReader): StandardAccount {
        var id: String? = null
        var toDate: Date? = null
        var fromDate: Date? = null
        var balance: Double? = null
        var displayNumber: String? = null
        var billingMethod: String? = null
        var paymentMethod: AccountPaymentMethod? = null
        var displayBillingAddress: BillingAddress? = null
        var isClosed: Boolean? = null
        var isCancelled: Boolean? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null for a required key fails here. A missing key instead fails when
                // the object is built below.
                0 -> id = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'id' was null at " + reader.path)
                // An explicit null and an absent key both leave toDate null, which the status
                // getter reads as having no end date.
                1 -> toDate = nullableDateAdapter.fromJson(reader)
                2 -> fromDate = dateAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'fromDate' was null at " + reader.path)
                3 -> balance = doubleAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'balance' was null at " + reader.path)
                4 -> displayNumber = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'displayNumber' was null at " + reader.path)
                5 -> billingMethod = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'billingMethod' was null at " + reader.path)
                6 -> paymentMethod = nullableAccountPaymentMethodAdapter.fromJson(reader)
                7 -> displayBillingAddress = billingAddressAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'displayBillingAddress' was null at " + reader.path)
                8 -> isClosed = nullableBooleanAdapter.fromJson(reader)
                9 -> isCancelled = nullableBooleanAdapter.fromJson(reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the value as well leaves the reader at the next name, so hasNext
                    // and selectName stay in step.
                    reader.skipValue()
                }
            }
        }
        // Must close the object before the account is built, so the reader is ready for whatever
        // value follows this one.
        reader.endObject()
        // Absent isClosed or isCancelled stays null, and the status getter treats null the same as
        // false.
        return StandardAccount(
            id = id ?: throw JsonDataException("Required property 'id' missing at " + reader.path),
            toDate = toDate,
            fromDate = fromDate ?: throw JsonDataException("Required property 'fromDate' missing at " + reader.path),
            balance = balance ?: throw JsonDataException("Required property 'balance' missing at " + reader.path),
            displayNumber = displayNumber ?: throw JsonDataException("Required property 'displayNumber' missing at " + reader.path),
            billingMethod = billingMethod ?: throw JsonDataException("Required property 'billingMethod' missing at " + reader.path),
            paymentMethod = paymentMethod,
            displayBillingAddress = displayBillingAddress ?: throw JsonDataException("Required property 'displayBillingAddress' missing at " + reader.path),
            isClosed = isClosed,
            isCancelled = isCancelled
        )
    }

    /**
     * Null properties go to the nullable adapters as nulls. Whether their keys appear in the
     * output then depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: StandardAccount?) {
        // This adapter handles only non-null accounts, and callers needing null support must wrap
        // it.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("toDate")
        nullableDateAdapter.toJson(writer, value.toDate)
        writer.name("fromDate")
        dateAdapter.toJson(writer, value.fromDate)
        writer.name("balance")
        doubleAdapter.toJson(writer, value.balance)
        writer.name("displayNumber")
        stringAdapter.toJson(writer, value.displayNumber)
        writer.name("billingMethod")
        stringAdapter.toJson(writer, value.billingMethod)
        writer.name("paymentMethod")
        nullableAccountPaymentMethodAdapter.toJson(writer, value.paymentMethod)
        writer.name("displayBillingAddress")
        billingAddressAdapter.toJson(writer, value.displayBillingAddress)
        writer.name("isClosed")
        nullableBooleanAdapter.toJson(writer, value.isClosed)
        writer.name("isCancelled")
        nullableBooleanAdapter.toJson(writer, value.isCancelled)
        writer.endObject()
    }

    /**
     * The 28 is only an initial capacity, and the builder grows to fit the full text.
     */
    override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("StandardAccount").append(')')
    }
}
