package com.solmenix.cxr.data.json

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import okio.Buffer
import java.util.Date

/**
 * Values read by [JsonPropertyParser], as given by JsonReader.readJsonValue. Each getter returns
 * null when the value is absent, null or of another kind.
 */
class JsonValueMap(
    private val values: Map<String, Any?>,
    private val dateAdapter: JsonAdapter<Date>
) {
    /**
     * A new reader over the value on each call, so reading it leaves the map unchanged.
     */
    fun get(name: String): JsonReader? = values[name]?.let { value ->
        val buffer = Buffer()
        JsonWriter.of(buffer).use { it.jsonValue(value) }
        JsonReader.of(buffer)
    }

    /**
     * Numbers are given as text, as JsonReader.nextString does; whole numbers have no ".0".
     */
    fun getString(name: String): String? = when (val value = values[name]) {
        is String -> value
        is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
        else -> null
    }

    fun getInt(name: String): Int? = number(name)?.toInt()

    fun getDouble(name: String): Double? = number(name)

    fun getFloat(name: String): Float? = number(name)?.toFloat()

    fun getBoolean(name: String): Boolean? = values[name] as? Boolean

    /**
     * Parsed by the Moshi's Date adapter, which may throw or return null on an unreadable date.
     */
    fun getDate(name: String): Date? = (values[name] as? String)?.let { dateAdapter.fromJsonValue(it) }

    /**
     * A number, or a string holding one, as JsonReader.nextDouble accepts both.
     */
    private fun number(name: String): Double? = when (val value = values[name]) {
        is Double -> value
        is String -> value.toDoubleOrNull()
        else -> null
    }
}
