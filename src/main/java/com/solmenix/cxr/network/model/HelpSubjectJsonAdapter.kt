/*
 * Reads and writes HelpSubject as a JSON object with the optional string keys name and url, using
 * one nullable string adapter for both. No field is required: a missing key or a JSON null simply
 * leaves that field null.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * 协助 subject 项目
 */
class HelpSubjectJsonAdapter(moshi: Moshi) : JsonAdapter<HelpSubject>() {
    private val options: JsonReader.Options = JsonReader.Options.of("name", "url")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "name")

    /**
     * The locals start out null, so {} yields HelpSubject(null, null), and {"url":"x","y":1}
     * yields a subject with only url set.
     */
    override fun fromJson(reader: JsonReader): HelpSubject {
        var name: String? = null
        var url: String? = null
        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> name = nullableStringAdapter.fromJson(reader)
                1 -> url = nullableStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return HelpSubject(name, url)
    }

    /**
     * Both names are passed to the writer on every call, and null field values are handed on as
     * nulls.
     */
    override fun toJson(writer: JsonWriter, value: HelpSubject?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        nullableStringAdapter.toJson(writer, value.name)
        writer.name("url")
        nullableStringAdapter.toJson(writer, value.url)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(HelpSubject)"
    }
}
