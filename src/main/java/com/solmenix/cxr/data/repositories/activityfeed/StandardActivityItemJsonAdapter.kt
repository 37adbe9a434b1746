/*
 * Turns one activity-feed JSON object into an ActivityItem, or null when it cannot be built.
 * fromJson first finds the item's type on a peeked copy of the reader, then reads the common
 * fields and hands the "activityPayload" value to the payload reader for that type. Each payload
 * reader collects values by path through JsonPropertyParser and builds its payload. Any exception
 * thrown while parsing, including the JsonDataExceptions raised for required properties, is logged
 * and turns the whole item into null. The outer reader is always moved past the object, so one bad
 * item does not stop the rest of the feed.
 */
package com.solmenix.cxr.data.repositories.activityfeed

import com.solmenix.cxr.business.model.PaymentCard
import com.solmenix.cxr.data.json.JsonPropertyParser
import com.solmenix.cxr.data.json.JsonValueMap
import com.solmenix.cxr.meterread.FuelType
import com.solmenix.cxr.network.model.BillingAddress
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import timber.log.Timber
import java.util.Date

class StandardActivityItemJsonAdapter(moshi: Moshi) : JsonAdapter<ActivityItem>() {

    /**
     * Used for "activityTime". Other dates come from JsonValueMap.getDate.
     */
    val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java)
    private val jsonPropertyParser = JsonPropertyParser(moshi)

    @FromJson
    override fun fromJson(reader: JsonReader): ActivityItem? {
        var id: String? = null
        var type: ActivityItemType? = null
        var time: Date? = null
        var customerId: String? = null
        var accountId: String? = null
        var payload: ActivityPayload? = null

        // All parsing runs on this peeked copy, so a failure part-way through leaves the real
        // reader at the start of the item, where the finally block can skip it cleanly.
        val itemReader = reader.peekJson()
        try {
            // Look ahead on a peeked reader so the payload can be parsed according to its type
            type = findItemType(itemReader.peekJson())

            // An unknown or missing "activityType" skips the object. type stays null, so
            // createActivityItem returns null.
            if (type != null) {
                readObject(itemReader) {
                    when (itemReader.nextName()) {
                        "id" -> {
                            id = itemReader.nextString()
                        }
                        "activityTime" -> {
                            time = dateAdapter.fromJson(itemReader)
                        }
                        "customerId" -> {
                            customerId = itemReader.nextString()
                        }
                        "accountId" -> {
                            accountId = itemReader.nextString()
                        }
                        "activityPayload" -> {
                            // The !! is needed because a var captured in a lambda is not
                            // smart-cast. type was already checked as non-null above.
                            payload = readPayload(itemReader, type!!)
                        }
                        else -> itemReader.skipValue()
                    }
                }
            } else {
                itemReader.skipValue()
            }
        } catch (e: Exception) {
            // Catching every Exception covers JsonDataException, malformed JSON and
            // NumberFormatException from the card expiry date. Each of these drops only this item.
            Timber.w("ActivityItemJsonAdapter: error when parsing ActivityItem: $e")
            return null
        } finally {
            // Runs on success, on the early return and on an unknown type. Moving the real reader
            // past exactly one value keeps a surrounding list in step.
            reader.skipValue()
        }
        return createActivityItem(id, type, time, customerId, accountId, payload)
    }

    private fun createActivityItem(
        id: String?,
        type: ActivityItemType?,
        time: Date?,
        customerId: String?,
        accountId: String?,
        payload: ActivityPayload?
    ): ActivityItem? {
        // All six values are needed. If a payload reader returned null (for example, a payment
        // with an unrecognised status), the whole item is dropped.
        return if (id != null && type != null && time != null && customerId != null && accountId != null && payload != null) {
            ActivityItem(id, type, time, customerId, accountId, payload)
        } else null
    }

    fun readPayload(reader: JsonReader, itemType: ActivityItemType): ActivityPayload? {
        // Exhaustive over ActivityItemType with no else branch, so adding an enum constant will
        // not compile until a reader is chosen for it.
        return when (itemType) {
            ActivityItemType.PAYMENT -> readPaymentPayload(reader)
            ActivityItemType.METER_READ -> readMeterReadPayload(reader)
            ActivityItemType.BILL -> readBillPayload(reader)
            ActivityItemType.SUPPLY -> readSupplyPayload(reader)
        }
    }

    private fun readObject(reader: JsonReader, process: () -> Unit) {
        reader.beginObject()
        while (reader.hasNext()) {
            process()
        }
        reader.endObject()
    }

    /**
     * Results for which process returns null are left out, so callers filter elements by returning
     * null. An empty array gives an empty list.
     */
    private fun <T>readArray(reader: JsonReader, process: (JsonReader) -> T?): List<T> {
        return mutableListOf<T>().also {
            reader.beginArray()
            while (reader.hasNext()) {
                process(reader)?.let { item -> it.add(item) }
            }
            reader.endArray()
        }
    }

    private fun readSupplyPayload(reader: JsonReader): SupplyPayload {
        val props = jsonPropertyParser.getProperties(
            reader,
            mapOf(
                "billingEntity" to "account.billingEntity"
            )
        )
        // Properties are collected first. This skipValue then moves the reader past the payload
        // value, a pattern every payload reader here follows.
        reader.skipValue()
        // The map key is the local name, and the value is a dotted path into the payload object.
        return SupplyPayload(props.getString("billingEntity"))
    }

    /**
     * Returns null when "reads" is absent, which in turn drops the whole activity item.
     */
    private fun readMeterReadPayload(reader: JsonReader): MeterReadActivityPayload? {
        val props = jsonPropertyParser.getProperties(
            reader,
            listOf("meterPointIndustryId", "reads")
        )

        // props.get returns a reader positioned at the "reads" value, which is read as an array of
        // read objects.
        val reads = props.get("reads")?.let { readsReader ->
            readArray(readsReader) {readReader ->
                jsonPropertyParser.getProperties(readReader, listOf(
                    "date",
                    "value",
                    "source",
                    "quality",
                    "meterIndustryId",
                    "registerIndustryId",
                )).let {
                    readReader.skipValue()
                    // Only "date" is required. A missing value becomes 0f, and missing meter or
                    // register ids become empty strings.
                    MeterReadActivityPayload.MetersAccepted(
                        date = it.getDate("date") ?: throw JsonDataException("missing property 'date' for MetersAccepted"),
                        value = it.getFloat("value") ?: 0f,
                        source = it.getString("source"),
                        quality = it.getString("quality"),
                        rateName = null,
                        meterIndustryId = it.getString("meterIndustryId") ?: "",
                        industryId = it.getString("registerIndustryId") ?: ""
                    )
                }
            }
        }


        reader.skipValue()
        return reads?.let {
            // "meterPointIndustryId" is checked only when "reads" is present, because this block
            // does not run otherwise.
            MeterReadActivityPayload(
                id = props.getString("meterPointIndustryId")
                    ?: throw JsonDataException("missing property 'meterPointIndustryId' for MeterReadActivityPayload"),
                readValues = reads
            )
        }
    }

    private fun readBillPayload(reader: JsonReader): BillActivityPayload {
        // A bill counts as revised only when relatedBill.type is exactly "OLD". A missing
        // relatedBill or any other value gives false.
        fun JsonValueMap.getRelatedBillStatus(): Boolean {
            return getString("relatedBill") == "OLD"
        }
        val props = jsonPropertyParser.getProperties(reader, mapOf(
            "issueDate" to "issueDate",
            "grossAmount" to "grossAmount",
            "displayNumber" to "displayNumber",
            "periodFrom" to "periodFrom",
            "periodTo" to "periodTo",
            "isFinal" to "isFinal",
            "relatedBill" to "relatedBill.type"
        ))
        reader.skipValue()
        // Only "issueDate" is required. isFinal defaults to false, grossAmount to 0.0 and
        // displayNumber to an empty string, while the period dates may stay null.
        return BillActivityPayload(
            date = props.getDate("issueDate") ?: throw JsonDataException("required property 'issueDate' missing for BillActivityPayload"),
            isFinal = props.getBoolean("isFinal") ?: false,
            isRevised = props.getRelatedBillStatus(),
            grossAmount = props.getDouble("grossAmount") ?: 0.0,
            displayNumber = props.getString("displayNumber")?: "",
            periodFrom = props.getDate("periodFrom"),
            periodTo = props.getDate("periodTo")
        )
    }

    private fun readPaymentPayload(reader: JsonReader): PaymentActivityPayload? {
        val props = jsonPropertyParser.getProperties(
            reader,
            mapOf(
                "amount" to "summary.amount",
                "currency" to "summary.currency",
                "refundStatus" to "summary.refundStatus",
                "paymentStatus" to "summary.paymentStatus",
                "walletType" to "summary.paymentDetails.card.wallet.type",
                "cardType" to "summary.paymentDetails.card.cardType",
                "cardLastFourDigits" to "summary.paymentDetails.card.lastFourDigits",
                "cardHolderName" to "summary.paymentDetails.billing.cardHolderName",
                "date" to "summary.paymentDetails.paymentDateTime",
                "cardExpiryDate" to "summary.paymentDetails.card.expiryDate",
                "billingAddress" to "summary.paymentDetails.billing.address",
                "paymentMethod" to "summary.paymentDetails.card.wallet.type",
                "createdAt" to "createdAt",
                "paymentType" to "paymentType",
                "topUpProducts" to "products",
                "topUpFulfilments" to "fulfilments.topups"
            )
        )

        // Fulfilments are read before products because getTopUps pairs each product with a
        // fulfilment UTRN. Each nested value is read from its own peek.
        val utrns = props.get("topUpFulfilments")?.let { getUtrns(it.peekJson()) }
        val billingAddress = props.get("billingAddress")?.let { getBillingAddress(it.peekJson()) }
        val products = props.get("topUpProducts")?.let { getTopUps(it.peekJson(), utrns) }
        val paymentCard = getPaymentCard(props)

        // A missing wallet type, or one that matches no PaymentMethod value, falls back to CARD.
        val paymentMethod = props.getString("walletType")
            ?.let { walletType ->
                PaymentActivityPayload.PaymentMethod.values().find { it.value == walletType }
            } ?: PaymentActivityPayload.PaymentMethod.CARD

        // Unlike the method, the status has no fallback. An unmatched or missing status makes this
        // reader return null.
        val paymentStatus = props.getString("paymentStatus")
            ?.let { status ->
                PaymentActivityPayload.PaymentStatus.values()
                    .find { it.value == status }
            }

        val paymentLabel: String? = props.getString("paymentType")

        // The reader is skipped on both branches, so the payload value is consumed whether or not
        // a payload is built.
        return paymentStatus?.let {
            reader.skipValue()
            PaymentActivityPayload(
                amount = props.getInt("amount") ?: throw JsonDataException("required property 'amount' missing for PaymentActivityPayload"),
                paymentStatus = it,
                refundStatus = props.getString("refundStatus") ?: "none",
                date = when (val date: Date? = props.getDate("date")) {
                    // When the payment details carry no "paymentDateTime", the top-level
                    // "createdAt" is used. If both are missing, date is null.
                    null -> props.getDate("createdAt")
                    else -> date
                },
                method = paymentMethod,
                paymentType = paymentLabel,
                billingAddress = billingAddress,
                card = paymentCard,
                topUps = products
            )
        } ?: null.also { reader.skipValue() }
    }

    /**
     * Each fulfilment becomes a pair of meter point id and UTRN, with the UTRN allowed to be null.
     * A fulfilment without a meter point id throws, which drops the whole item.
     */
    private fun getUtrns(jsonReader: JsonReader): List<Pair<String, String?>> {
        return readArray(jsonReader) { reader ->
            val fulfilment = jsonPropertyParser.getProperties(
                reader,
                mapOf(
                    "meterPointIndustryId" to "meterPointIndustryId",
                    "utrn" to "response.utrnCode"
                )
            )
            reader.skipValue()

            val meterPointIndustryId = fulfilment.getString("meterPointIndustryId")
                ?: throw JsonDataException("required property 'meterPointIndustryId' missing for PaymentActivityPayload utrn")
            meterPointIndustryId to fulfilment.getString("utrn")
        }
    }

    private fun getBillingAddress(jsonReader: JsonReader): BillingAddress {
        val address = jsonPropertyParser.getProperties(
            jsonReader, mapOf(
                "city" to "city",
                "line1" to "line1",
                "line2" to "line2",
                "state" to "state",
                "postalCode" to "postalCode"
            )
        )
        jsonReader.skipValue()
        // The source fields map onto fixed address slots: line1, line2, city, state, then
        // postcode. careOf and address5 are always null.
        return BillingAddress(
            careOf = null,
            address1 =  address.getString("line1"),
            address2 =  address.getString("line2"),
            address3 =  address.getString("city"),
            address4 = address.getString("state"),
            address5 = null,
            postcode =  address.getString("postalCode")
        )
    }

    /**
     * Only products whose meter point id matches a fulfilment are kept. With utrns null, every
     * product is dropped and the list is empty.
     */
    private fun getTopUps(jsonReader: JsonReader, utrns: List<Pair<String, String?>>?): List<PaymentActivityPayload.TopUp> {
        return readArray(jsonReader) { reader ->
            val props = jsonPropertyParser.getProperties(
                reader,
                mapOf(
                    "fuelType" to "data.fuelType",
                    "serialNumber" to "data.meterSerialNumbers[0]",
                    "meterPointIndustryId" to "data.meterPointIndustryId",
                    "amount" to "amount",
                    "quantity" to "quantity"
                )
            )
            reader.skipValue()

            val meterPointIndustryId = props.getString("meterPointIndustryId")
                ?: throw JsonDataException("required property 'meterPointIndustryId' missing for PaymentActivityPayload.TopUp")

            // With duplicate meter point ids, the first fulfilment in array order supplies the
            // UTRN.
            val matchingUtrn = utrns?.firstOrNull {
                it.first == meterPointIndustryId
            }

            when(matchingUtrn) {
                null -> null
                else -> {
                    // A missing fuel type is passed to FuelType.from as an empty string.
                    val fuelType = FuelType.from(props.getString("fuelType") ?: "")
                    val amount = props.getInt("amount")
                        ?: throw JsonDataException("required property 'amount' missing for PaymentActivityPayload.TopUp")
                    // A missing quantity counts as 1, and a missing serial number becomes "-".
                    // Only the first entry of meterSerialNumbers is read.
                    val quantity = props.getInt("quantity") ?: 1
                    val serialNumber = props.getString("serialNumber") ?: "-"
                    PaymentActivityPayload.TopUp(
                        fuelType = fuelType,
                        amount = amount,
                        quantity = quantity,
                        meterPointIndustryId = meterPointIndustryId,
                        serialNumber = serialNumber,
                        utrn = matchingUtrn.second
                    )
                }
            }
        }
    }

    /**
     * Builds a card only when the last four digits, the card type and the expiry date are all
     * present. Otherwise it returns null.
     */
    private fun getPaymentCard(props: JsonValueMap): PaymentCard? {
        // The expiry is split on "/". For "04/27", the first part gives month 4 and the last part
        // gives year 27.
        val expiryDateParts = props.getString("cardExpiryDate")?.split("/")
        val cardLastFourDigits = props.getString("cardLastFourDigits")
        val cardType = props.getString("cardType")
        return when (cardLastFourDigits) {
            null -> null
            else -> if (cardType == null) null else expiryDateParts?.let {
                PaymentCard(
                    cardNumber = cardLastFourDigits,
                    expiryMonth = it.first().toInt(),
                    expiryYear = it.last().toInt(),
                    cardTypeString = cardType
                )
            }
        }
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: ActivityItem?) = Unit

    companion object {

        /**
         * Returns as soon as the first "activityType" is found, leaving the reader inside the
         * object, so callers pass a peeked reader. A non-string value makes nextString throw.
         */
        fun findItemType(reader: JsonReader): ActivityItemType? {
            reader.beginObject()
            while (reader.hasNext()) {
                if (reader.nextName() == "activityType") {
                    val activityName = reader.nextString()
                    return ActivityItemType.values().find { it.key == activityName }
                }
                reader.skipValue()
            }
            // Reached when the object has no "activityType" key. The reader is then left before
            // endObject.
            return null
        }
    }
}
