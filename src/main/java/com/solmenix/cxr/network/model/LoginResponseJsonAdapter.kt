/*
 * Converts LoginResponse to and from a JSON object with the keys access and refresh, both required
 * and non-null. fromJson reads keys in any order, skips unknown ones and checks each value twice.
 * A JSON null fails while the value is read, and an absent key fails when the object is built.
 * toJson writes both keys through the same string adapter.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException

/**
 * 登录返回适配器
 */
class LoginResponseJsonAdapter(moshi: Moshi) : JsonAdapter<LoginResponse>() {

    // json 解析的参数
    private val options: JsonReader.Options = JsonReader.Options.of("access", "refresh")
    // json 中字符串类型对应适配器
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "access")

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): LoginResponse {
        var access: String? = null
        // 开始读取 json 对象
        reader.beginObject()
        // Both locals exist before the loop reads any key; declaring this one after beginObject
        // changes nothing.
        var refresh: String? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // 未找到对应 key 的情况
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // 匹配的 key access value
                0 -> access = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'access' was null at ${reader.path}")
                // 匹配 key refresh，得到其 value
                1 -> refresh = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'refresh' was null at ${reader.path}")
            }
        }
        // 结束读取 json 对象
        reader.endObject()
        // For {"access":"a","refresh":"r","x":0} this returns LoginResponse("a","r"). Leaving out
        // refresh instead fails with "Required property 'refresh' missing" and the reader's path.
        return LoginResponse(access = access ?: throw JsonDataException("Required property 'access' missing at ${reader.path}"),
            refresh = refresh ?: throw JsonDataException("Required property 'refresh' missing at ${reader.path}"))
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: LoginResponse?) {
        // 输入为空，抛出异常
        if (value == null) {
            // Null input is refused; wrap the adapter with nullSafe() to write nulls.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // 写入 access 属性的值
        writer.name("access")
        stringAdapter.toJson(writer, value.access)
        // 写入 refresh 属性的值
        writer.name("refresh")
        stringAdapter.toJson(writer, value.refresh)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(LoginResponse)"
}
