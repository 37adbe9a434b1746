package com.solmenix.cxr.data.repositories.activityfeed

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

/**
 * Reads activity items in the network's form. Every other type is left to the next factory.
 */
class ActivityItemAdaptorFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? =
        if (type == ActivityItem::class.java && annotations.isEmpty()) {
            StandardActivityItemJsonAdapter(moshi).nullSafe()
        } else {
            null
        }
}
