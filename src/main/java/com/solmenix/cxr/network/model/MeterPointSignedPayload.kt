package com.solmenix.cxr.network.model

import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlinx.android.parcel.Parcelize
import kotlinx.android.parcel.RawValue

/**
 * A signed payload.
 * @property signature The signature of the data
 * @property data The payload data as key-value pairs
 */
@Parcelize
@JsonClass(generateAdapter = true)
data class MeterPointSignedPayload(
  @Json(name = "signature") val signature: String,
  @Json(name = "data") val data: Map<String, @RawValue Any>
) : Parcelable
