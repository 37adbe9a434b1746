/*
 * Holds a meter's industry id and optional register list, and turns both into an Android Parcel
 * and back. writeToParcel and CREATOR.createFromParcel must stay in step. The id string comes
 * first, then an int presence flag. For a non-null list, the flag is followed by the list's size
 * and then each register in order.
 */
package com.solmenix.cxr.network.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Meter(
    @Json(name = "industryId") val industryId: String,
    @Json(name = "registers") val registers: List<MeterRegister>?
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Meter> = object : Parcelable.Creator<Meter> {
            override fun createFromParcel(source: Parcel): Meter {
                // The !! throws if the id slot holds null, but writeToParcel puts the non-null
                // industryId there.
                return Meter(source.readString()!!,
                    // A non-zero marker precedes the size of a non-null register list
                    if (source.readInt() != 0) {
                        // Reads exactly size registers, so an empty list written as flag 1 and
                        // size 0 comes back empty rather than null.
                        source.readInt().let { size ->
                            List(size) { parcelableCreator<MeterRegister>().createFromParcel(source) }
                        }
                    } else {
                        null
                    })
            }

            override fun newArray(size: Int): Array<Meter?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(industryId)
        if (registers != null) {
            dest.writeInt(1)
            dest.writeInt(registers.size)
            registers.forEach { item: MeterRegister ->
                item.writeToParcel(dest, 0)
            }
        } else {
            dest.writeInt(0)
        }
    }
}
