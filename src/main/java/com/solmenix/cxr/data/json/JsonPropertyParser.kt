package com.solmenix.cxr.data.json

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import java.util.Date

/**
 * Picks values out of the JSON value at the reader's position by path, e.g. "summary.amount" or
 * "data.meterSerialNumbers[0]". It reads a peeked copy, so the caller must still read or skip the
 * value itself.
 */
class JsonPropertyParser(moshi: Moshi) {
    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java)

    /**
     * Each path is also the name its value is stored under.
     */
    fun getProperties(reader: JsonReader, paths: List<String>): JsonValueMap =
        getProperties(reader, paths.associateWith { it })

    /**
     * Keys are the names in the result, values the paths to read. A path that leads nowhere gives
     * null.
     */
    fun getProperties(reader: JsonReader, paths: Map<String, String>): JsonValueMap {
        val root = reader.peekJson().readJsonValue()
        return JsonValueMap(paths.mapValues { valueAt(root, it.value) }, dateAdapter)
    }

    private fun valueAt(root: Any?, path: String): Any? {
        var value = root
        for (segment in path.split('.')) {
            val name = segment.substringBefore('[')
            if (name.isNotEmpty()) {
                value = (value as? Map<*, *>)?.get(name)
            }
            for (index in INDEX.findAll(segment)) {
                value = (value as? List<*>)?.getOrNull(index.groupValues[1].toInt())
            }
        }
        return value
    }

    private companion object {
        val INDEX = Regex("""\[(\d+)]""")
    }
}
