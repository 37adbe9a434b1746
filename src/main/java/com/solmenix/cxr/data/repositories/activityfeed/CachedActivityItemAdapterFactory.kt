package com.solmenix.cxr.data.repositories.activityfeed

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

/**
 * Reads and writes activity items in the cached form, where the payload's type is told from its
 * keys. Every other type is left to the next factory.
 */
class CachedActivityItemAdapterFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (annotations.isNotEmpty()) return null
        return when (type) {
            ActivityItem::class.java -> ActivityItemJsonAdapter(moshi).nullSafe()
            ActivityPayload::class.java -> CachedActivityItemPayloadAdapter(moshi).nullSafe()
            else -> null
        }
    }
}
