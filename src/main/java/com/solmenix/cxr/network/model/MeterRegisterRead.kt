/*
 * Holds one historical register read that can be carried through Moshi, Parcel or Java
 * serialization. It maps its free-text quality and source strings onto enums, with Unknown as the
 * fallback.
 */
package com.solmenix.cxr.network.model

import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlinx.android.parcel.Parcelize
import java.io.Serializable
import java.util.Date

@Parcelize
@JsonClass(generateAdapter = true)
data class MeterRegisterRead(
    @Json(name = "date")
    val date: Date?,
    @Json(name = "value")
    val value: Float?,
    @Json(name = "source")
    val source: String?,
    @Json(name = "quality")
    val quality: String?) : Parcelable, Serializable {

    /**
     * A null quality becomes the empty string, which matches Unknown. Any other unmatched text,
     * such as lowercase manual, also yields Unknown.
     */
    val qualityType: Quality
    get() {
        return Quality.fromString(quality ?: "")
    }

    enum class Quality(val value: String) {
        Manual("Manual"),
        Normal("Normal"),
        Estimated("Estimated"),
        Unknown("");

        companion object {
            /**
             * Scans the values in declaration order using an exact, case-sensitive comparison. The
             * values are distinct, so at most one entry can match.
             */
            fun fromString(string: String): Quality {
                for (quality in Quality.values()) {
                    if (quality.value == string) {
                        return quality
                    }
                }

                return Unknown
            }
        }
    }

    enum class Source(val value: String) {
        AMR("AMR"),
        Customer("Customer"),
        User("User"),
        EDMI("EDMI"),
        Secure("Secure"),
        MMR("MMR"),
        Industry("Industry"),
        SMR("SMR"),
        System("System"),
        Unknown("");

        companion object {
            /**
             * Same lookup as Quality.fromString: an exact match on value, otherwise Unknown, so
             * empty and unrecognised source strings both give Unknown.
             */
            fun fromString(string: String): Source {
                for (source in Source.values()) {
                    if (source.value == string) {
                        return source
                    }
                }

                return Unknown
            }
        }
    }
}
