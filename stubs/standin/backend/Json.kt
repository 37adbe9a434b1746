// Local stand-in for the app's backend servers: JSON and date helpers.
package standin.backend

import com.squareup.moshi.Moshi
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

typealias JsonObject = MutableMap<String, Any?>

object Json {
    private val adapter = Moshi.Builder().build().adapter(Any::class.java)

    /** Parses JSON into LinkedHashMap / ArrayList / String / Long / Double / Boolean values. */
    fun parse(text: String): Any? = normalize(adapter.fromJson(text))

    fun write(value: Any?): String = adapter.toJson(value)

    /** Deep copy; whole numbers become Long. */
    fun normalize(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k.toString() to normalize(v) }
        is List<*> -> value.mapTo(ArrayList()) { normalize(it) }
        is Double -> if (value % 1.0 == 0.0 && Math.abs(value) < 1e15) value.toLong() else value
        is Int -> value.toLong()
        else -> value
    }

    /** Deep copy replacing "{base}" in strings, so content URLs point at the host that was asked. */
    fun withBase(value: Any?, base: String): Any? = when (value) {
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k.toString() to withBase(v, base) }
        is List<*> -> value.mapTo(ArrayList()) { withBase(it, base) }
        is String -> value.replace("{base}", base)
        else -> value
    }
}

fun jsonObject(vararg pairs: Pair<String, Any?>): JsonObject = linkedMapOf(*pairs)

@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.obj(key: String): JsonObject? = this[key] as? JsonObject

@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.objs(key: String): List<JsonObject> = (this[key] as? List<JsonObject>).orEmpty()

fun Map<String, Any?>.str(key: String): String? = this[key]?.let { if (it is String) it else it.toString() }

fun Map<String, Any?>.long(key: String): Long? = when (val v = this[key]) {
    is Number -> v.toLong()
    is String -> v.toLongOrNull()
    else -> null
}

fun Map<String, Any?>.double(key: String): Double? = when (val v = this[key]) {
    is Number -> v.toDouble()
    is String -> v.toDoubleOrNull()
    else -> null
}

fun Map<String, Any?>.bool(key: String): Boolean = this[key] == true

object Dates {
    private val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    private val relative = Regex("@([+-]?\\d+)d")

    fun format(instant: Instant): String = iso.format(instant)

    fun now(): String = format(Instant.now())

    /** Accepts the app's "yyyy-MM-dd'T'HH:mm:ss'Z'", ISO instants with offsets, and plain dates. */
    fun parse(text: String?): Instant? {
        if (text.isNullOrBlank()) return null
        return runCatching { Instant.parse(text) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
            ?: runCatching { LocalDate.parse(text.take(10)).atStartOfDay(ZoneOffset.UTC).toInstant() }.getOrNull()
    }

    fun day(instant: Instant): LocalDate = instant.atZone(ZoneOffset.UTC).toLocalDate()

    /** Seed dates may be written "@-30d": midnight UTC, 30 days before today. */
    fun resolveSeed(value: Any?): Any? = when (value) {
        is MutableMap<*, *> -> {
            @Suppress("UNCHECKED_CAST")
            (value as JsonObject).replaceAll { _, v -> resolveSeed(v) }
            value
        }
        is MutableList<*> -> {
            @Suppress("UNCHECKED_CAST")
            (value as MutableList<Any?>).replaceAll { resolveSeed(it) }
            value
        }
        is String -> relative.matchEntire(value)?.let {
            format(LocalDate.now(ZoneOffset.UTC).plusDays(it.groupValues[1].toLong()).atStartOfDay(ZoneOffset.UTC).toInstant())
        } ?: value
        else -> value
    }
}
