/*
 * Converts HelpContent objects to and from JSON objects with the keys name, imagesrc_sm,
 * emergency, ids, subjects and relatedSubjects. fromJson walks the object once and matches each
 * key by its index in the options table. It hands each value to one of four delegate adapters, all
 * fetched from the Moshi instance when the adapter is constructed. toJson writes the six keys back
 * in the same fixed order through the same delegates. Keys may come in any order, unknown keys are
 * skipped, and a key that appears twice keeps its last value.
 */
package com.solmenix.cxr.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.IOException

/**
 * 协助内容适配器
 */
class HelpContentJsonAdapter(moshi: Moshi) : JsonAdapter<HelpContent>() {

    // 选项，对应参数的 key
    private val options: JsonReader.Options =
        JsonReader.Options.of("name", "imagesrc_sm", "emergency", "ids", "subjects", "relatedSubjects")

    // string 解析适配器，用于 name 和 imagesrc_sm
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")

    // boolean 解析适配器，{emergency:bool} 中的 emergency
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "isEmergency")

    // 对应 int 数组解析适配器，类型适配器，{ids:[1,2,3]} 中的 ids
    private val listOfIntAdapter: JsonAdapter<List<Int>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType), emptySet(), "ids")

    // 可以为空的 List<HelpSubject> 适配器，用于 subjects 和 relatedSubjects
    private val nullableListOfHelpSubjectAdapter: JsonAdapter<List<HelpSubject>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, HelpSubject::class.java), emptySet(), "subjects")

    // 重写 JsonAdapter 的将输入变外对象和将对象者变输出的内容
    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): HelpContent {
        // 先开始阅读
        reader.beginObject()

        // 定义指针、赋初始值
        var smallImage: String? = null
        // Each local stays null until its key is read, so a null after the loop means the key
        // never appeared. For name, imagesrc_sm and ids that becomes a "missing" error when the
        // object is built.
        var itemName : String? = null
        var isEmergency: Boolean? = null
        var ids: List<Int>? = null
        var subjects: List<HelpSubject>? = null
        var relatedSubjects: List<HelpSubject>? = null
        // 逐行解析、可能没有指定的某些 key
        while (reader.hasNext()) {
            // 与参数列表配对，进行解析
            when (reader.selectName(options)) {
                // 未找到符合参数的项，跳过该key
                -1 -> {
                    // selectName does not consume a name it fails to match, so the name must be
                    // skipped before its value. skipValue then steps over the whole value, even a
                    // nested one such as "extra":{"a":[1]}.
                    reader.skipName()
                    reader.skipValue()
                }
                // 名字，是必须的，非 Null
                0 -> itemName = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'name' was null at ${reader.path}")
                // 小图片，是必须的，非 Null
                1 -> smallImage = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'smallImage' was null at ${reader.path}")
                // 紧急情况的项
                2 -> isEmergency = booleanAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'isEmergency' was null at ${reader.path}")
                // ids 列表，是必须的，非 Null
                3 -> ids = listOfIntAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'ids' was null at ${reader.path}")
                // subjects 数据，可以为 null
                4 -> subjects = nullableListOfHelpSubjectAdapter.fromJson(reader)
                // relatedSubjects 数据，可以为 null
                5 -> relatedSubjects = nullableListOfHelpSubjectAdapter.fromJson(reader)
            }
        }
        // 结束解析
        reader.endObject()

        // 返回对象，若没有找到 emergency，则使用 HelpContent 的默认值
        val result = HelpContent(
            name = itemName ?: throw JsonDataException("Required property 'name' missing at ${reader.path}"),
            smallImage = smallImage
                ?: throw JsonDataException("Required property 'smallImage' missing at ${reader.path}"),
            ids = ids ?: throw JsonDataException("Required property 'ids' missing at ${reader.path}"),
            subjects = subjects,
            relatedSubjects = relatedSubjects)
        // HelpContent's own default for isEmergency is replaced through copy only when the key was
        // actually read. For {"name":"Fire","imagesrc_sm":"f.png","ids":[1,2]} the result keeps
        // the default flag and has null subjects and relatedSubjects.
        return result.copy(isEmergency = isEmergency ?: result.isEmergency)
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: HelpContent?) {
        // Null objects are refused rather than written; callers that need a null must use the
        // nullSafe() wrapper named in the message.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key name is written on each call. A null subjects or relatedSubjects list is
        // handed to the writer as a null value, which the writer drops together with its name
        // unless it is set to serialize nulls.
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("imagesrc_sm")
        stringAdapter.toJson(writer, value.smallImage)
        writer.name("emergency")
        booleanAdapter.toJson(writer, value.isEmergency)
        writer.name("ids")
        listOfIntAdapter.toJson(writer, value.ids)
        writer.name("subjects")
        nullableListOfHelpSubjectAdapter.toJson(writer, value.subjects)
        writer.name("relatedSubjects")
        nullableListOfHelpSubjectAdapter.toJson(writer, value.relatedSubjects)
        writer.endObject()
    }

    /**
     * Returns a fixed label naming the type this adapter handles.
     */
    override fun toString(): String {
        return "GeneratedJsonAdapter(HelpContent)"
    }
}
