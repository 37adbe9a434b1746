// Local stand-in for the app's backend servers: in-memory state, seeded from customers.json on the
// class path. Tests read it through StandInServer.state.
package standin.backend

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class User(val id: String, var email: String, var password: String?, val customerId: String)

class LegacyUser(val username: String, val password: String, val migrated: Boolean)

class Session(
    val userId: String,
    val customerId: String,
    val accessToken: String,
    val refreshToken: String,
    var accessExpiresAt: Instant,
    val refreshExpiresAt: Instant
) {
    var revoked = false
    /** Authenticated requests answered with this session's access token. */
    var requests = 0
}

enum class TokenKind { EMAIL, PASSWORD_RESET }

class IssuedToken(val kind: TokenKind, val token: String, val userId: String, val email: String, val expiresAt: Instant) {
    var used = false
}

/** A message the server would have emailed, with the app deep link it carries. */
class SentEmail(val to: String, val subject: String, val link: String)

class CustomerRecord(val customer: JsonObject, val referralCode: String, val accounts: List<AccountRecord>) {
    val id: String get() = customer.str("id")!!
}

class AccountRecord(
    val customerId: String,
    val account: JsonObject,
    val billingEntity: String,
    val agreements: List<JsonObject>,
    val meterPoints: List<JsonObject>,
    val bills: List<JsonObject>,
    val payments: MutableList<JsonObject>,
    val cards: MutableList<JsonObject>
) {
    val id: String get() = account.str("id")!!
}

class MeterRead(
    val id: String,
    val accountId: String,
    val agreementId: String,
    val meterPointIndustryId: String,
    val meterIndustryId: String,
    val registerIndustryId: String,
    val date: Instant,
    val value: Long,
    val source: String,
    val quality: String,
    val createdAt: Instant,
    val overrideReasons: List<JsonObject> = emptyList()
)

class StandInState private constructor(seed: JsonObject) {
    private val random = SecureRandom()
    private val signingKey = "standin-backend-signing-key".toByteArray()

    var accessTokenLifetime: Duration = Duration.ofHours(1)
    var refreshTokenLifetime: Duration = Duration.ofDays(30)
    var emailTokenLifetime: Duration = Duration.ofDays(1)
    /** For tests: the next this many activity-feed requests fail with a server error. */
    var failingActivityRequests = 0

    private val userList = seed.objs("users").map { User(it.str("id")!!, it.str("email")!!, it.str("password"), it.str("customerId")!!) }.toMutableList()
    val legacyUsers = seed.objs("legacyUsers").map { LegacyUser(it.str("username")!!, it.str("password")!!, it.bool("migrated")) }
    internal val legacyTokens = mutableMapOf<String, LegacyUser>()
    private val sessionList = mutableListOf<Session>()
    private val tokenList = mutableListOf<IssuedToken>()
    private val emailList = mutableListOf<SentEmail>()
    private val supportList = mutableListOf<Map<String, String>>()
    private val readList = mutableListOf<MeterRead>()
    internal val pdfLinks = mutableMapOf<String, Pair<AccountRecord, JsonObject>>()
    internal val activityQueryList = mutableListOf<Map<String, List<String>>>()

    val customers: List<CustomerRecord> = seed.objs("customers").map { loadCustomer(it) }
    val addresses: List<JsonObject> = seed.objs("addresses")
    val cardContents: List<JsonObject> = seed.objs("cardContents")
    val helpContents: List<JsonObject> = seed.objs("helpContents")
    @Suppress("UNCHECKED_CAST")
    val pages: Map<String, JsonObject> = seed.obj("pages").orEmpty().mapValues { it.value as JsonObject }
    val referAFriendConfig: JsonObject = seed.obj("referAFriendConfig") ?: linkedMapOf()

    // Members for tests; copies, taken under the same lock the request handlers hold.

    val users: List<User> get() = synchronized(this) { userList.toList() }
    val sessions: List<Session> get() = synchronized(this) { sessionList.toList() }
    val issuedTokens: List<IssuedToken> get() = synchronized(this) { tokenList.toList() }
    val supportRequests: List<Map<String, String>> get() = synchronized(this) { supportList.toList() }
    val reads: List<MeterRead> get() = synchronized(this) { readList.toList() }
    val activityQueries: List<Map<String, List<String>>> get() = synchronized(this) { activityQueryList.toList() }

    fun lastEmail(to: String): SentEmail? = synchronized(this) { emailList.lastOrNull { it.to.equals(to, true) } }

    fun payments(accountId: String): List<JsonObject> = synchronized(this) { account(accountId)?.payments?.toList().orEmpty() }

    fun cards(accountId: String): List<JsonObject> = synchronized(this) { account(accountId)?.cards?.toList().orEmpty() }

    /** Makes every issued access token expire now, so the app's next call must refresh. */
    fun expireAccessTokens() = synchronized(this) { sessionList.forEach { it.accessExpiresAt = Instant.now().minusSeconds(1) } }

    // Lookups used by the handlers.

    fun customer(id: String): CustomerRecord? = customers.firstOrNull { it.id == id }

    fun account(id: String): AccountRecord? = customers.flatMap { it.accounts }.firstOrNull { it.id == id }

    fun userById(id: String): User? = userList.firstOrNull { it.id == id }

    fun userByEmail(email: String): User? = userList.firstOrNull { it.email.equals(email.trim(), true) }

    fun userForCustomer(customerId: String): User? = userList.firstOrNull { it.customerId == customerId }

    fun meterPoint(mpxn: String): Pair<AccountRecord, JsonObject>? = customers.flatMap { it.accounts }.firstNotNullOfOrNull { account ->
        account.meterPoints.firstOrNull { it.str("meterPointIndustryId") == mpxn }?.let { account to it }
    }

    /** Accepted reads of a register, newest first. */
    fun registerReads(mpxn: String, meter: String, register: String): List<MeterRead> = readList
        .filter { it.meterPointIndustryId == mpxn && it.meterIndustryId == meter && it.registerIndustryId == register }
        .sortedByDescending { it.date }

    fun meterPointReads(mpxn: String): List<MeterRead> = readList.filter { it.meterPointIndustryId == mpxn }

    fun accountReads(accountId: String): List<MeterRead> = readList.filter { it.accountId == accountId }

    fun addRead(read: MeterRead) {
        readList += read
    }

    fun addUser(user: User) {
        userList += user
    }

    fun addSupportRequest(request: Map<String, String>) {
        supportList += request
    }

    // Access checks: a token maps to one customer, which may only read its own data.

    fun session(call: Call): Session =
        validSession(call.token) ?: fail(401, "unauthorised", "User is not authenticated for resource")

    fun customerFor(call: Call, customerId: String): CustomerRecord {
        if (session(call).customerId != customerId) fail(403, "forbidden", "Not allowed to access customer $customerId")
        return customer(customerId) ?: fail(404, "not_found", "No customer $customerId")
    }

    fun accountFor(call: Call, customerId: String, accountId: String): AccountRecord =
        customerFor(call, customerId).accounts.firstOrNull { it.id == accountId }
            ?: fail(404, "not_found", "No account $accountId for customer $customerId")

    // Tokens.

    fun newId(): String = UUID.randomUUID().toString()

    fun randomToken(bytes: Int = 24): String = ByteArray(bytes).also { random.nextBytes(it) }.let(::base64Url)

    fun issueSession(user: User): Session {
        val now = Instant.now()
        val exp = now.plus(accessTokenLifetime)
        val claims = jsonObject(
            "iss" to "standin-backend",
            "sub" to user.id,
            "scope" to "customer",
            "jti" to newId(),
            "iat" to now.epochSecond,
            "exp" to exp.epochSecond,
            "data" to jsonObject("customerId" to user.customerId)
        )
        val header = base64Url(Json.write(jsonObject("alg" to "HS256", "typ" to "JWT")).toByteArray())
        val payload = base64Url(Json.write(claims).toByteArray())
        val access = "$header.$payload.${base64Url(hmac("$header.$payload"))}"
        return Session(user.id, user.customerId, access, randomToken(32), exp, now.plus(refreshTokenLifetime)).also { sessionList += it }
    }

    fun validSession(accessToken: String?): Session? = sessionList.firstOrNull {
        it.accessToken == accessToken && !it.revoked && it.accessExpiresAt.isAfter(Instant.now())
    }?.also { it.requests++ }

    fun sessionByRefresh(refreshToken: String?): Session? = sessionList.firstOrNull {
        it.refreshToken == refreshToken && !it.revoked && it.refreshExpiresAt.isAfter(Instant.now())
    }

    fun revokeSessions(userId: String) = sessionList.filter { it.userId == userId }.forEach { it.revoked = true }

    fun issueToken(kind: TokenKind, user: User, email: String): IssuedToken =
        IssuedToken(kind, randomToken(), user.id, email, Instant.now().plus(emailTokenLifetime)).also { tokenList += it }

    fun findToken(kind: TokenKind, userId: String, token: String?): IssuedToken? =
        tokenList.firstOrNull { it.kind == kind && it.userId == userId && it.token == token }

    fun sendEmail(to: String, subject: String, link: String) {
        emailList += SentEmail(to, subject, link)
    }

    // Signed payloads.

    fun sign(data: Map<String, Any?>): String = base64Url(hmac(canonical(data)))

    private fun canonical(value: Any?): String = when (value) {
        is Map<*, *> -> value.entries.sortedBy { it.key.toString() }
            .joinToString(",", "{", "}") { "${Json.write(it.key.toString())}:${canonical(it.value)}" }
        is List<*> -> value.joinToString(",", "[", "]") { canonical(it) }
        is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
        else -> Json.write(value)
    }

    private fun hmac(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }.doFinal(text.toByteArray())

    fun digits(seed: String, count: Int): String {
        val hash = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
        return (0 until count).joinToString("") { ((hash[it % hash.size].toInt() and 0xff) % 10).toString() }
    }

    // Seed loading.

    private fun loadCustomer(seed: JsonObject): CustomerRecord {
        val customer = seed.obj("customer")!!
        val customerId = customer.str("id")!!
        userList.firstOrNull { it.customerId == customerId }?.let { customer["emailAddress"] = it.email }
        return CustomerRecord(customer, seed.str("referralCode")!!, seed.objs("accounts").map { loadAccount(customerId, it) })
    }

    private fun loadAccount(customerId: String, seed: JsonObject): AccountRecord {
        val account = seed.obj("account")!!
        val accountId = account.str("id")!!
        val meterPoints = seed.objs("meterPoints")
        meterPoints.forEach { point ->
            val mpxn = point.str("meterPointIndustryId")!!
            point.objs("meters").forEach { meter ->
                meter.objs("registers").forEach { register ->
                    register.objs("history").forEach { read ->
                        val date = Dates.parse(read.str("date"))!!
                        readList += MeterRead(
                            "read-${readList.size + 1}", accountId, point.str("agreementId")!!, mpxn, meter.str("industryId")!!,
                            register.str("industryId")!!, date, read.long("value")!!, read.str("source")!!,
                            read.str("quality") ?: "Normal", date
                        )
                    }
                    register.remove("history")
                }
            }
            val data = jsonObject(
                "meterPointIndustryId" to mpxn,
                "fuelType" to point.str("fuelType"),
                "meterSerialNumbers" to point.objs("meters").map { it.str("industryId") }
            )
            point.remove("prepaymentId")?.let { data["prepaymentId"] = it }
            point["meterPointSignedPayload"] = jsonObject("signature" to sign(data), "data" to data)
        }
        val record = AccountRecord(
            customerId, account, seed.str("billingEntity") ?: "Example Energy Supply Ltd",
            seed.objs("agreements"), meterPoints, seed.objs("bills"), seed.objs("payments").toMutableList(),
            seed.objs("cards").toMutableList()
        )
        record.payments.forEach { payment ->
            val products = payment.objs("products").map { product ->
                val point = meterPoints.first { it.str("meterPointIndustryId") == product.str("meterPointIndustryId") }
                topUpProduct(point, product.long("amount")!!, product.long("quantity") ?: 1, payment.str("status") == "success", payment.str("refundStatus") ?: "none")
            }
            payment["products"] = products
            payment["fulfilments"] = fulfilments(payment.str("paymentId")!!, products, payment.str("status") == "success")
        }
        return record
    }

    fun topUpProduct(meterPoint: JsonObject, amount: Long, quantity: Long, successful: Boolean, refundStatus: String): JsonObject {
        val payload = meterPoint.obj("meterPointSignedPayload")!!
        return jsonObject(
            "name" to "Top-up",
            "amount" to amount,
            "quantity" to quantity,
            "code" to "topUp",
            "data" to Json.normalize(payload.obj("data")),
            "signature" to payload.str("signature"),
            "topup" to jsonObject("isSuccessful" to successful, "isRefunded" to (refundStatus != "none"))
        )
    }

    /** Top-up fulfilments: one UTRN per product meter point of a successful payment. */
    fun fulfilments(paymentId: String, products: List<JsonObject>, successful: Boolean): List<JsonObject> =
        if (!successful) emptyList() else products.map {
            val mpxn = it.obj("data")!!.str("meterPointIndustryId")!!
            jsonObject("meterPointIndustryId" to mpxn, "utrn" to digits("$paymentId/$mpxn", 20))
        }

    companion object {
        const val SEED_RESOURCE = "/standin/backend/customers.json"

        fun load(): StandInState {
            val text = StandInState::class.java.getResourceAsStream(SEED_RESOURCE)?.use { String(it.readBytes(), Charsets.UTF_8) }
                ?: error("Seed $SEED_RESOURCE is not on the class path")
            @Suppress("UNCHECKED_CAST")
            val seed = Dates.resolveSeed(Json.parse(text)) as JsonObject
            return StandInState(seed)
        }

        fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
