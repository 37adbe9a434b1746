package com.solmenix.cxr.utils

import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.util.Size
import android.util.SizeF

import java.io.Serializable

/**
 * Extensions related to Maps
 */

/**
 * Adds all entries of the map to the bundle
 * For each value, the corresponding "put" function from Bundle is used
 *
 * @param bundle instance where the values will be added
 * @return the bundle with the values added
 * @exception IllegalArgumentException if the value is of a type that is not supported
 */
fun <V> Map<String, V>.toBundle(bundle: Bundle = Bundle()): Bundle {
    for ((key, value) in this) {
        // Branch order matters because the first matching type wins. String comes before
        // CharSequence and Serializable, and Bundle before Parcelable. A null value matches no
        // branch and throws. Unlisted types that are Serializable, such as Long, go through
        // putSerializable.
        when (value) {
            is String      -> bundle.putString(key, value)
            is Int         -> bundle.putInt(key, value)
            is Double      -> bundle.putDouble(key, value)
            is Float       -> bundle.putFloat(key, value)
            is Boolean     -> bundle.putBoolean(key, value)
            is IBinder     -> bundle.putBinder(key, value)
            is Bundle      -> bundle.putBundle(key, value)
            is Byte        -> bundle.putByte(key, value)
            is ByteArray   -> bundle.putByteArray(key, value)
            is Char        -> bundle.putChar(key, value)
            is CharArray   -> bundle.putCharArray(key, value)
            is CharSequence-> bundle.putCharSequence(key, value)
            is FloatArray  -> bundle.putFloatArray(key, value)
            is Parcelable  -> bundle.putParcelable(key, value)
            is Serializable-> bundle.putSerializable(key, value)
            is Short       -> bundle.putShort(key, value)
            is ShortArray  -> bundle.putShortArray(key, value)
            is Size        -> bundle.putSize(key, value)
            is SizeF       -> bundle.putSizeF(key, value)
            else -> throw IllegalArgumentException("${value} is of a type that is not currently supported")
        }
    }
    // This is the same instance that was passed in, so a caller's bundle is changed in place and
    // keys it already holds are overwritten.
    return bundle
}
