/*
 * Phone number kinds, each paired with the Android string resource id of its label, and
 * Serializable.
 */
package com.solmenix.cxr.network.model

import com.solmenix.cxr.R
import java.io.Serializable

enum class NumberType(val resId: Int): Serializable {
    MOBILE(R.string.contact_number_mobile),
    HOME(R.string.contact_number_home),
    WORK(R.string.contact_number_work)
}
