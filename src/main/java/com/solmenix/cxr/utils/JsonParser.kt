/*
 * Wraps Moshi for parsing and serializing JSON, using a date adapter, a cached activity item
 * factory and Kotlin reflection. Both fromJson overloads log JsonDataException and IOException and
 * return null. The toJson methods do not catch errors.
 */
package com.solmenix.cxr.utils

import com.solmenix.cxr.data.repositories.activityfeed.CachedActivityItemAdapterFactory
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import timber.log.Timber
import java.io.IOException
import java.lang.reflect.Type

class JsonParser {
    companion object {
        /**
         * For generic types such as List<Foo>, where T::class.java would drop the type arguments.
         * Returns null when the JSON is malformed, truncated or of the wrong shape.
         */
        inline fun <reified T> fromJson(json: String, type: Type): T? {
            try {
                return moshi.adapter<T>(type).fromJson(json)
            } catch (e: JsonDataException) {
                Timber.e("error parsing JSON for ${T::class}, ${e.localizedMessage}")
            } catch (e: IOException) {
                Timber.e("error parsing JSON for ${T::class}, ${e.localizedMessage}")
            }
            return null
        }

        /**
         * Uses the erased class, so type arguments are lost. Generic targets need the overload
         * that takes a Type.
         */
        inline fun <reified T> fromJson(json: String): T? {
            try {
                return moshi.adapter<T>(T::class.java).fromJson(json)
            } catch (e: JsonDataException) {
                Timber.e("error parsing JSON for ${T::class}, ${e.localizedMessage}")
            } catch (e: IOException) {
                Timber.e("error parsing JSON for ${T::class}, ${e.localizedMessage}")
            }
            return null
        }

        /**
         * Moshi leaves out null properties by default.
         */
        inline fun <reified T: Any> toJson(value: T): String = moshi.adapter(T::class.java).toJson(value)

        /**
         * serializeNulls writes null properties as explicit JSON nulls instead of leaving them
         * out.
         */
        inline fun <reified T: Any> toJsonWithNull(value: T): String = moshi.adapter(T::class.java).serializeNulls().toJson(value)

        /**
         * The getter builds a new Moshi on every access, so each call rebuilds the adapters.
         */
        val moshi: Moshi
            get() {
                // Moshi tries factories in the order they were added, so the two specific adapters
                // take precedence and the Kotlin reflection factory is the fallback.
                return Moshi.Builder()
                    .add(EcoDateAdapter())
                    .add(CachedActivityItemAdapterFactory())
                    .add(KotlinJsonAdapterFactory())
                    .build()
            }
    }
}
