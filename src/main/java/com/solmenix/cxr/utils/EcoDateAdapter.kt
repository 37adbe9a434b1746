/*
 * Moshi adapter that maps Date to and from JSON strings. Reading goes through parse, which tries
 * three parsers in turn and keeps the first non-null result. Writing formats a non-null date with
 * one ISO-8601 pattern that includes milliseconds and an offset.
 */
package com.solmenix.cxr.utils

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class EcoDateAdapter : JsonAdapter<Date>() {
    @FromJson
    override fun fromJson(reader: JsonReader): Date? {
        if (reader.peek() == JsonReader.Token.NULL) {
            // Consumes the JSON null so the reader advances, and yields a null Date.
            return reader.nextNull()
        }
        val dateString = reader.nextString()
        return parse(dateString)
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: Date?) {
        val stringFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"

        // A null Date is written as an empty string, not as JSON null.
        val stringDate = if (value == null) {
            ""
        } else {
            // No zone is set here, so the offset written is the one for the default time zone.
            val dateFormat = SimpleDateFormat(stringFormat, Locale.UK)
            dateFormat.format(value)
        }
        writer.value(stringDate)
    }

    companion object {
        fun parse(dateString: String): Date? {
            // Returns null only when all three parsers fail.
            var parsedDate = parseLocaleDateString(dateString)
            if (parsedDate == null) {
                parsedDate = parseFullString(dateString)
            }
            if (parsedDate == null) {
                parsedDate = parseShorthandString(dateString)
            }
            return parsedDate
        }

        private fun parseLocaleDateString(string: String): Date? {
            return try {
                // Uses the default locale's date format, so the input it accepts depends on device
                // settings.
                DateFormat.getDateInstance().parse(string)
            } catch (e: Exception) {
                null
            }
        }

        private fun parseFullString(string: String): Date? {
            // Whole seconds may come without a fraction, as in 2024-05-01T10:30:00Z.
            val format = if (string.contains('.')) "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" else "yyyy-MM-dd'T'HH:mm:ssXXX"
            return try {
                val sdf = SimpleDateFormat(format, Locale.UK)
                // An offset in the string, such as Z or +01:00, still decides the instant.
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                sdf.parse(string)
            } catch (e: Exception) {
                null
            }
        }

        private fun parseShorthandString(string: String): Date? {
            val format = "yyyy-MM-dd"
            return try {
                val sdf = SimpleDateFormat(format, Locale.UK)
                // Date-only input is read as midnight UTC, so 2024-05-01 becomes
                // 2024-05-01T00:00Z.
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                sdf.parse(string)
            } catch (e: Exception) {
                null
            }
        }
    }
}
