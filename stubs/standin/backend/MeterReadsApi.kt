// Local stand-in for the app's backend servers: meter point reads and read submission checks.
package standin.backend

import java.time.Duration
import java.time.Instant

class MeterReadsApi(private val state: StandInState) {
    val routes = listOf(
        Route("GET", "/meters/v1/customers/{customerId}/meter-points/{mpxn}/reads", ::reads),
        Route("POST", "/meters/v2/customers/{customerId}/meter-points/{mpxn}/reads", ::submit)
    )

    /** One inner list per reading occasion (date and source), newest first. */
    private fun reads(call: Call): Reply {
        ownedMeterPoint(call)
        val groups = state.meterPointReads(call.param("mpxn"))
            .groupBy { it.date to it.source }
            .toSortedMap(compareByDescending<Pair<Instant, String>> { it.first }.thenBy { it.second })
            .values.map { group -> group.map(::readJson) }
        return ok(jsonObject("results" to groups))
    }

    /**
     * Every read is checked before any is stored; a rejected submission answers 400 with one entry per
     * failing register in data.errors. An override reason of the matching type (ZERO_CONSUMPTION,
     * LOWER_THAN_PREVIOUS, as the app writes its OverrideTypes) lets a read equal to or lower than
     * the last one through.
     */
    private fun submit(call: Call): Reply {
        val (account, point) = ownedMeterPoint(call)
        if (account.account.bool("isClosed")) fail(400, "account_closed", "Readings can't be sent for a closed account")
        val body = call.json()
        val date = Dates.parse(body.str("date")) ?: fail(400, "invalid_data", "A reading date is needed")
        if (date.isAfter(Instant.now().plus(Duration.ofDays(1)))) fail(400, "invalid_date", "Readings can't be in the future")
        val submitted = body.objs("reads").ifEmpty { fail(400, "invalid_data", "No reads were sent") }
        val mpxn = point.str("meterPointIndustryId")!!

        val errors = mutableListOf<JsonObject>()
        val accepted = mutableListOf<MeterRead>()
        for (read in submitted) {
            val meterId = read.str("meterIndustryId")
            val registerId = read.str("registerIndustryId")
            val value = read.long("value")
            fun reject(type: String, message: String, conflict: MeterRead? = null) {
                errors += jsonObject(
                    "message" to message, "type" to type, "meterSerialNumber" to meterId, "registerNumber" to registerId,
                    "conflictingReadId" to conflict?.id, "conflictingReadValue" to conflict?.value?.toString(),
                    "conflictingReadDate" to conflict?.date?.let(Dates::format)
                )
            }
            val meter = point.objs("meters").firstOrNull { it.str("industryId") == meterId }
            val register = meter?.objs("registers")?.firstOrNull { it.str("industryId") == registerId }
            if (register == null) {
                reject("RegisterNotFoundError", "No register $registerId on meter $meterId")
                continue
            }
            if (value == null || value < 0) {
                reject("InvalidReadValueError", "The reading is not a valid number")
                continue
            }
            val previous = state.registerReads(mpxn, meterId!!, registerId!!)
            val sameDay = previous.firstOrNull { Dates.day(it.date) == Dates.day(date) }
            val last = previous.firstOrNull()
            val reasons = read.objs("overrideReasons")
            fun overridden(type: String) = reasons.any { it.str("type") == type && !it.str("code").isNullOrEmpty() }
            when {
                sameDay != null -> reject("ReadIsDuplicateError", "A reading was already accepted for this date", sameDay)
                !overridden("ZERO_CONSUMPTION") && last != null && value == last.value ->
                    reject("ReadValueSameAsLastAcceptedReadError", "The reading is the same as the last accepted reading", last)
                !overridden("LOWER_THAN_PREVIOUS") && last != null && value < last.value ->
                    reject("LowerConsumptionThanPreviousReadError", "The reading is lower than the last accepted reading", last)
                else -> accepted += MeterRead(
                    "read-${state.reads.size + accepted.size + 1}", account.id, point.str("agreementId")!!, mpxn, meterId,
                    registerId, date, value, body.str("source") ?: "Customer", "Normal", Instant.now(), reasons
                )
            }
        }
        if (errors.isNotEmpty()) {
            return jsonReply(400, jsonObject(
                "data" to jsonObject(
                    "errors" to errors, "message" to "Read submission error", "status" to "read_submission_error",
                    "code" to 400, "type" to "read_submission_error"
                ),
                "status" to "error"
            ))
        }
        accepted.forEach(state::addRead)
        return ok(jsonObject())
    }

    private fun ownedMeterPoint(call: Call): Pair<AccountRecord, JsonObject> {
        val customer = state.customerFor(call, call.param("customerId"))
        val found = state.meterPoint(call.param("mpxn"))
        if (found == null || found.first.customerId != customer.id) fail(404, "not_found", "No meter point ${call.param("mpxn")}")
        return found
    }

    private fun readJson(read: MeterRead) = jsonObject(
        "id" to read.id,
        "date" to Dates.format(read.date),
        "createdAt" to Dates.format(read.createdAt),
        "updatedAt" to Dates.format(read.createdAt),
        "source" to read.source,
        "value" to read.value,
        "quality" to read.quality,
        "sequenceType" to "Normal",
        "meterIndustryId" to read.meterIndustryId,
        "registerIndustryId" to read.registerIndustryId,
        "status" to "accepted",
        "accountId" to read.accountId,
        "agreementId" to read.agreementId,
        "meterPointIndustryId" to read.meterPointIndustryId
    )
}
