// Local stand-in for the app's backend servers: customer profile, accounts, agreements, meter
// points, referral, address lookup and customer support.
package standin.backend

class CustomerApi(private val state: StandInState) {
    val routes = listOf(
        Route("GET", "/customers/v1/customers/{customerId}", ::customer),
        Route("PATCH", "/customers/v1/customers/{customerId}", ::changeDetails),
        Route("GET", "/customers/v1/customers/{customerId}/accounts", ::accounts),
        Route("GET", "/customers/v1/customers/{customerId}/accounts/{accountId}/agreements", ::agreements),
        Route("GET", "/meters/v1/customers/{customerId}/accounts/{accountId}/agreement-meter-points", ::meterPoints),
        Route("GET", "/refer-a-friend/v1/code", ::referralCode),
        Route("GET", "/refer-a-friend/v1/config") { call -> jsonReply(200, Json.withBase(state.referAFriendConfig, call.base)) },
        Route("GET", "/address-lookup/v1/address-lookup/{postcode}", ::addressLookup),
        Route("POST", "/customer-support/v1/customer-support", ::customerSupport),
        Route("GET", "/unitTestOnly") { ok(jsonObject()) }
    )

    private fun customer(call: Call): Reply = ok(Json.normalize(state.customerFor(call, call.param("customerId")).customer))

    /** The app sends phoneNumbers as a JSON string holding {"home", "mobile", "work"}. */
    private fun changeDetails(call: Call): Reply {
        val customer = state.customerFor(call, call.param("customerId"))
        val raw = call.json()["phoneNumbers"] ?: fail(400, "invalid_data", "Nothing to change")
        @Suppress("UNCHECKED_CAST")
        val numbers = (if (raw is String) runCatching { Json.parse(raw) }.getOrNull() else raw) as? Map<String, Any?>
            ?: fail(400, "invalid_data", "phoneNumbers is not valid")
        val cleaned = jsonObject()
        for (kind in listOf("home", "mobile", "work")) {
            val number = numbers.str(kind)?.replace(" ", "")?.takeIf { it.isNotEmpty() }
            if (number != null && !PHONE.matches(number)) fail(400, "invalid-number", "$number is not a valid phone number")
            cleaned[kind] = number
        }
        customer.customer["phoneNumbers"] = cleaned
        return ok(jsonObject())
    }

    private fun accounts(call: Call): Reply {
        val customer = state.customerFor(call, call.param("customerId"))
        return ok(jsonObject("results" to customer.accounts.map { Json.normalize(it.account) }))
    }

    private fun agreements(call: Call): Reply {
        val account = state.accountFor(call, call.param("customerId"), call.param("accountId"))
        return ok(jsonObject("results" to Json.normalize(account.agreements)))
    }

    /** Each register carries its accepted reads, newest first, so the first is the previous read. */
    private fun meterPoints(call: Call): Reply {
        val account = state.accountFor(call, call.param("customerId"), call.param("accountId"))
        val points = account.meterPoints.map { point ->
            @Suppress("UNCHECKED_CAST")
            val copy = Json.normalize(point) as JsonObject
            val mpxn = copy.str("meterPointIndustryId")!!
            copy.objs("meters").forEach { meter ->
                meter.objs("registers").forEach { register ->
                    register["reads"] = state.registerReads(mpxn, meter.str("industryId")!!, register.str("industryId")!!).map {
                        jsonObject("date" to Dates.format(it.date), "value" to it.value, "source" to it.source, "quality" to it.quality)
                    }
                }
            }
            copy
        }
        return ok(jsonObject("results" to points))
    }

    private fun referralCode(call: Call): Reply {
        val customer = state.customerFor(call, call.query("customerId") ?: fail(400, "invalid_data", "customerId is needed"))
        return ok(jsonObject("customerId" to customer.id, "code" to customer.referralCode))
    }

    private fun addressLookup(call: Call): Reply {
        val key = AuthApi.postcodeKey(call.param("postcode"))
        return ok(state.addresses.filter { AuthApi.postcodeKey(it.str("postcode")) == key }.map { Json.normalize(it) })
    }

    private fun customerSupport(call: Call): Reply {
        val session = state.session(call)
        val body = call.json()
        val customerNumber = body.str("customerNumber")
        if (customerNumber != null && customerNumber != session.customerId) fail(403, "forbidden", "Not allowed for customer $customerNumber")
        if (body.str("subject").isNullOrBlank() || body.str("description").isNullOrBlank()) {
            fail(400, "invalid_data", "A subject and a description are needed")
        }
        if (body.str("description")!!.length > MAX_DESCRIPTION) fail(400, "invalid_data", "The description is longer than $MAX_DESCRIPTION characters")
        state.addSupportRequest(body.mapValues { it.value?.toString().orEmpty() } + ("receivedAt" to Dates.now()))
        return ok(jsonObject())
    }

    companion object {
        private val PHONE = Regex("(\\+44|0)\\d{9,10}")
        private const val MAX_DESCRIPTION = 2000
    }
}
