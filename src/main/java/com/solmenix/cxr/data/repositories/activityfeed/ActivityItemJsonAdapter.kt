/*
 * Reads and writes ActivityItem as a JSON object with six required keys. Delegate adapters for
 * strings, activity types, dates and payloads are fetched from the supplied Moshi once, at
 * construction, and reused on every call. fromJson gathers each field into a local nullable,
 * matching keys by their index in options, then rejects the object if any field stayed unset.
 * toJson emits the same six keys in a fixed order.
 */
package com.solmenix.cxr.data.repositories.activityfeed

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.util.Date

/**
 * JSON adapter for [ActivityItem].
 */
class ActivityItemJsonAdapter(moshi: Moshi) : JsonAdapter<ActivityItem>() {
    /**
     * Key order here fixes the indexes that selectName returns, and fromJson's branches 0 to 5
     * rely on them; inserting or reordering a key shifts every branch after it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "activityType", "activityTime", "customerId", "accountId","payload"
    )

    /**
     * Shared by id, customerId and accountId, since all three are plain strings.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet<Annotation>(), "id")

    private val activityItemTypeAdapter: JsonAdapter<ActivityItemType> =
        moshi.adapter(ActivityItemType::class.java, emptySet<Annotation>(), "activityType")

    private val dateAdapter: JsonAdapter<Date> =
        moshi.adapter(Date::class.java, emptySet<Annotation>(), "activityTime")

    /**
     * ActivityPayload is an interface, so the Moshi instance must supply an adapter for it, or
     * this lookup fails when the adapter is built.
     */
    private val activityPayloadAdapter: JsonAdapter<ActivityPayload> =
        moshi.adapter(ActivityPayload::class.java, emptySet<Annotation>(), "payload")

    override fun toString(): String {
        return "GeneratedJsonAdapter(ActivityItem)"
    }

    /**
     * Keys may come in any order; if a key repeats, its last value wins, because each branch
     * simply reassigns its local.
     */
    override fun fromJson(reader: JsonReader): ActivityItem {
        var id: String? = null
        var activityType: ActivityItemType? = null
        var activityTime: Date? = null
        var customerId: String? = null
        var accountId: String? = null
        var payload: ActivityPayload? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Each branch rejects a null from its delegate at once, so {"id": null} fails here
                // rather than at the missing-property check.
                0 -> {
                    id = stringAdapter.fromJson(reader)
                    if (id == null) {
                        throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
                    }
                }
                1 -> {
                    activityType = activityItemTypeAdapter.fromJson(reader)
                    if (activityType == null) {
                        throw JsonDataException("Non-null value 'activityType' was null at ${reader.path}")
                    }
                }
                2 -> {
                    activityTime = dateAdapter.fromJson(reader)
                    if (activityTime == null) {
                        throw JsonDataException("Non-null value 'activityTime' was null at ${reader.path}")
                    }
                }
                3 -> {
                    customerId = stringAdapter.fromJson(reader)
                    if (customerId == null) {
                        throw JsonDataException("Non-null value 'customerId' was null at ${reader.path}")
                    }
                }
                4 -> {
                    accountId = stringAdapter.fromJson(reader)
                    if (accountId == null) {
                        throw JsonDataException("Non-null value 'accountId' was null at ${reader.path}")
                    }
                }
                5 -> {
                    payload = activityPayloadAdapter.fromJson(reader)
                    if (payload == null) {
                        throw JsonDataException("Non-null value 'payload' was null at ${reader.path}")
                    }
                }
                -1 -> {
                    // Unknown keys get index -1 and are consumed name and value together so the
                    // reader stays aligned; an extra "source":{...} is skipped whole.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // These checks catch keys that never appeared: a body like {"id":"a"} passes the loop but
        // stops here on activityType.
        if (id == null) {
            throw JsonDataException("Required property 'id' missing at ${reader.path}")
        }
        if (activityType == null) {
            throw JsonDataException("Required property 'activityType' missing at ${reader.path}")
        }
        if (activityTime == null) {
            throw JsonDataException("Required property 'activityTime' missing at ${reader.path}")
        }
        if (customerId == null) {
            throw JsonDataException("Required property 'customerId' missing at ${reader.path}")
        }
        if (accountId == null) {
            throw JsonDataException("Required property 'accountId' missing at ${reader.path}")
        }
        if (payload == null) {
            throw JsonDataException("Required property 'payload' missing at ${reader.path}")
        }

        return ActivityItem(id, activityType, activityTime, customerId, accountId, payload)
    }

    /**
     * Writes keys in the same order as options, each through the delegate that fromJson uses for
     * that key.
     */
    override fun toJson(writer: JsonWriter, value: ActivityItem?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("activityType")
        activityItemTypeAdapter.toJson(writer, value.activityType)
        writer.name("activityTime")
        dateAdapter.toJson(writer, value.activityTime)
        writer.name("customerId")
        stringAdapter.toJson(writer, value.customerId)
        writer.name("accountId")
        stringAdapter.toJson(writer, value.accountId)
        writer.name("payload")
        activityPayloadAdapter.toJson(writer, value.payload)
        writer.endObject()
    }
}
