// Local stand-in for the app's backend servers: the activity feed, built from the stored bills,
// payments, accepted reads and supply starts.
package standin.backend

import java.time.Instant

class ActivityApi(private val state: StandInState) {
    val routes = listOf(Route("GET", "/activities/v2/customers/{customerId}/activities", ::activities))

    private class Item(val json: JsonObject, val time: Instant, val type: String, val accountId: String) {
        var paymentStatus: String? = null
        var isTopUp = false
        val fuels = mutableSetOf<String>()
    }

    /**
     * Filters as the app's query asks: activity-type, payments.status, payments.is-topup,
     * payments.fuel-type, meter-reads.fuel-type, meter-reads.status and account-id; then pages newest
     * first with offset and limit.
     */
    private fun activities(call: Call): Reply {
        val customer = state.customerFor(call, call.param("customerId"))
        state.activityQueryList += call.query
        if (state.failingActivityRequests > 0) {
            state.failingActivityRequests--
            fail(500, "server_error", "Activities are unavailable")
        }
        val types = call.queries("activity-type")
        val paymentStatuses = call.queries("payments.status")
        val topUp = call.query("payments.is-topup")?.toBoolean()
        val paymentFuel = call.query("payments.fuel-type")
        val readFuel = call.query("meter-reads.fuel-type")
        val readStatus = call.query("meter-reads.status")
        val accountIds = call.queries("account-id")
        val offset = call.query("offset")?.toIntOrNull() ?: 0
        val limit = call.query("limit")?.toIntOrNull() ?: 20

        val items = customer.accounts.flatMap { items(customer, it) }.filter { item ->
            (accountIds.isEmpty() || item.accountId in accountIds) &&
                (types.isEmpty() || item.type in types) &&
                when (item.type) {
                    "payments" -> (paymentStatuses.isEmpty() || item.paymentStatus in paymentStatuses) &&
                        (topUp == null || item.isTopUp == topUp) &&
                        (paymentFuel == null || paymentFuel in item.fuels)
                    "meter-reads" -> (readFuel == null || readFuel in item.fuels) && (readStatus == null || readStatus == "accepted")
                    else -> true
                }
        }.sortedWith(compareByDescending<Item> { it.time }.thenBy { it.json.str("id") })
        return ok(items.drop(offset).take(limit).map { it.json })
    }

    private fun items(customer: CustomerRecord, account: AccountRecord): List<Item> {
        fun item(id: String, key: String, time: String, type: String, payload: JsonObject) = Item(
            jsonObject(
                "id" to id, "activityType" to key, "activityTime" to time, "customerId" to customer.id,
                "accountId" to account.id, "activityPayload" to payload
            ),
            Dates.parse(time)!!, type, account.id
        )

        val supply = item(
            "supply-${account.id}", SUPPLY, account.account.str("fromDate")!!, "supply-changes",
            jsonObject(
                "account" to jsonObject("id" to account.id, "billingEntity" to account.billingEntity),
                "fromDate" to account.account.str("fromDate")
            )
        )

        val bills = account.bills.map { bill ->
            item("bill-${bill.str("id")}", BILL, bill.str("date")!!, "bills", jsonObject(
                "issueDate" to bill["date"],
                "grossAmount" to bill["grossAmount"],
                "netAmount" to bill["netAmount"],
                "displayNumber" to bill["displayNumber"],
                "periodFrom" to bill["periodFrom"],
                "periodTo" to bill["periodTo"],
                "isFinal" to bill.bool("isFinal"),
                "relatedBill" to bill.str("revises")?.let { jsonObject("type" to "OLD", "displayNumber" to it) }
            ))
        }

        val payments = account.payments.filter { it.str("status") != "pending" }.map { payment ->
            val refund = payment.str("refundStatus") ?: "none"
            val products = payment.objs("products")
            val payload = jsonObject(
                "createdAt" to payment["date"],
                "paymentType" to (payment.str("paymentType") ?: "card"),
                "summary" to jsonObject(
                    "amount" to payment["amount"],
                    "currency" to (payment.str("currency") ?: "GBP"),
                    "refundStatus" to refund,
                    "paymentStatus" to payment["status"],
                    "paymentDetails" to jsonObject(
                        "paymentDateTime" to payment["date"],
                        "card" to paymentCard(account, payment),
                        "billing" to paymentCard(account, payment)?.let { billing(customer, account) }
                    )
                ),
                "products" to products.map { jsonObject("amount" to it["amount"], "quantity" to it["quantity"], "data" to it["data"]) },
                "fulfilments" to jsonObject("topups" to payment.objs("fulfilments").map {
                    jsonObject("meterPointIndustryId" to it["meterPointIndustryId"], "response" to jsonObject("utrnCode" to it["utrn"]))
                })
            )
            item("payment-${payment.str("paymentId")}", PAYMENT, payment.str("date")!!, "payments", payload).apply {
                paymentStatus = when (refund) {
                    "full" -> "full-refund"
                    "partial" -> "partial-refund"
                    else -> payment.str("status")
                }
                isTopUp = products.isNotEmpty()
                products.mapNotNullTo(fuels) { it.obj("data")?.str("fuelType") }
            }
        }

        val reads = state.accountReads(account.id).groupBy { Triple(it.meterPointIndustryId, it.date, it.source) }.map { (key, group) ->
            val (mpxn, date, source) = key
            val fuel = account.meterPoints.first { it.str("meterPointIndustryId") == mpxn }.str("fuelType")
            item("reads-$mpxn-${Dates.day(date)}-$source", METER_READ, Dates.format(group.maxOf { it.createdAt }), "meter-reads", jsonObject(
                "meterPointIndustryId" to mpxn,
                "fuelType" to fuel,
                "reads" to group.map {
                    jsonObject(
                        "date" to Dates.format(it.date), "value" to it.value, "source" to it.source, "quality" to it.quality,
                        "meterIndustryId" to it.meterIndustryId, "registerIndustryId" to it.registerIndustryId
                    )
                }
            )).apply { fuel?.let { fuels += it } }
        }

        return listOf(supply) + bills + payments + reads
    }

    private fun paymentCard(account: AccountRecord, payment: JsonObject): JsonObject? {
        val card = payment.obj("card") ?: account.cards.firstOrNull { it.str("id") == payment.str("methodId") } ?: return null
        return jsonObject(
            "cardType" to card["type"],
            "lastFourDigits" to card["last4Digits"],
            "expiryDate" to "${card.str("expiryMonth")}/${card.str("expiryYear")?.takeLast(2)}",
            "wallet" to payment.str("wallet")?.let { jsonObject("type" to it) }
        )
    }

    private fun billing(customer: CustomerRecord, account: AccountRecord): JsonObject {
        val address = account.account.obj("displayBillingAddress").orEmpty()
        return jsonObject(
            "cardHolderName" to listOfNotNull(customer.customer.str("firstNames"), customer.customer.str("lastNames")).joinToString(" "),
            "address" to jsonObject(
                "line1" to address["address1"], "line2" to address["address2"], "city" to address["address3"],
                "state" to address["address4"], "postalCode" to address["postcode"]
            )
        )
    }

    companion object {
        const val PAYMENT = "uk.co.solmenix.payments.payment.updated"
        const val METER_READ = "uk.co.solmenix.meters.reads.accepted"
        const val BILL = "uk.co.solmenix.paperless.bill.accepted"
        const val SUPPLY = "uk.co.solmenix.junifer.supply.started"
    }
}
