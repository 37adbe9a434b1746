/*
 * Maps the current FailureType to a Lottie raw resource, a repeat flag, and a title and message
 * resolved through the application context. The fragment sets failure first and then reads each
 * value. FailureType is parcelable so it can travel in fragment arguments.
 */
package com.solmenix.cxr.presentation.taskfailure

import android.app.Application
import android.os.Parcel
import android.os.Parcelable
import androidx.lifecycle.AndroidViewModel
import com.solmenix.cxr.R

class TaskFailureViewModel(application: Application) : AndroidViewModel(application) {
    private fun getString(resource: Int): String {
        return getApplication<Application>().getString(resource)
    }

    /**
     * Defaults to GENERIC. Every getter below reads this value at the time of the call.
     */
    var failure = FailureType.GENERIC

    fun imageResource(): Int {
        return when (failure) {
            FailureType.NETWORK -> R.raw.lottie_popup_offline
            FailureType.GENERIC -> R.raw.lottie_popup_error
        }
    }

    fun shouldRepeatAnimation(): Boolean {
        return when (failure) {
            FailureType.NETWORK -> true
            FailureType.GENERIC -> false
        }
    }

    fun title(): String {
        return when (failure) {
            FailureType.NETWORK -> getString(R.string.offline_error_title)
            FailureType.GENERIC -> getString(R.string.generic_error_title)
        }
    }

    fun message(): String {
        return when (failure) {
            FailureType.NETWORK -> getString(R.string.offline_error_message)
            FailureType.GENERIC -> getString(R.string.generic_error_message)
        }
    }

    /**
     * The enum is parcelled by its constant name and rebuilt with valueOf. Renaming a constant
     * therefore makes an older parcel throw on read, and a null string fails at the non-null
     * assertion. Each when above covers both values, so a new constant needs a branch in all four
     * getters.
     */
    enum class FailureType : Parcelable {
        NETWORK,
        GENERIC;

        override fun describeContents(): Int {
            return 0;
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
        }

        class Creator : Parcelable.Creator<FailureType> {
            override fun createFromParcel(parcel: Parcel): FailureType {
                return FailureType.valueOf(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<FailureType?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            /**
             * The field is exposed as a static CREATOR, which is the field Android's Parcelable
             * machinery looks up when reading the type.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<FailureType> = Creator()
        }
    }
}
