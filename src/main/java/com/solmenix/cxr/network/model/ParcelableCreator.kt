/*
 * Fetches a Parcelable class's static CREATOR field by reflection, typed to that class.
 */
package com.solmenix.cxr.network.model

import android.os.Parcelable

@Suppress("UNCHECKED_CAST")
inline fun <reified T : Parcelable> parcelableCreator(): Parcelable.Creator<T> =
    T::class.java.getDeclaredField("CREATOR").get(null) as Parcelable.Creator<T>
