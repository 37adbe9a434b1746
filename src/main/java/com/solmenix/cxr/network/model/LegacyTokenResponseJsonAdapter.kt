/*
 * Converts LegacyTokenResponse to and from a JSON object whose only known key is access_token.
 * fromJson scans every key, skips unknown ones, and requires access_token to be present and
 * non-null. toJson writes that single key back. Both directions use a string adapter taken from
 * the Moshi instance when the adapter is constructed.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException

/**
 * 可兼容的登录 token 解析适配器
 */
class LegacyTokenResponseJsonAdapter(moshi: Moshi) : JsonAdapter<LegacyTokenResponse>() {
    // Json 的选项
    private val options: JsonReader.Options = JsonReader.Options.of("access_token")
    // 字符串类型的适配器
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "accessToken")

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): LegacyTokenResponse {
        // Stays null until access_token is read. An explicit JSON null and a missing key both
        // raise JsonDataException, but with different messages.
        var accessToken: String? = null
        // 指定阅读开始的位置
        reader.beginObject()
        // 循环每一个指针的位置
        while (reader.hasNext()) {
            // 匹配参数并进行解析
            when (reader.selectName(options)) {
                // 未匹配到参数，跳过本节点
                -1 -> {
                    // selectName leaves an unmatched name unconsumed, so the name and then its
                    // whole value are skipped.
                    reader.skipName()
                    reader.skipValue()
                }
                // 参数为 access_token，保存其值
                0 -> accessToken = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'accessToken' was null at ${reader.path}"
                )
            }
        }
        // 结束 Json 的解析
        reader.endObject()
        // 返回解析结果
        return LegacyTokenResponse(
            accessToken = accessToken ?: throw JsonDataException(
                "Required property 'accessToken' missing at ${reader.path}"
            )
        )
    }

    /**
     * Writing LegacyTokenResponse("abc") produces {"access_token":"abc"}, while a null value
     * throws NullPointerException instead of emitting null.
     */
    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: LegacyTokenResponse?) {
        // 如果传入为空对象，抛出异常
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // 定义 JsonObject 包裹
        writer.beginObject()
        // 写入 access_token 属性，并写入其值
        writer.name("access_token")
        stringAdapter.toJson(writer, value.accessToken)
        // 写入结束标志
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(LegacyTokenResponse)"
}
