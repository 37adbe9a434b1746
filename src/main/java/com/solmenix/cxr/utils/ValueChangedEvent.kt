/*
 * A SingleLiveEvent that drops values equal to the current one.
 */
package com.solmenix.cxr.utils

class ValueChangedEvent<T>(value: T? = null) : SingleLiveEvent<T>() {
    init {
        value?.let(::setValue)
    }

    override fun setValue(t: T?) {
        if (value != t) {
            super.setValue(t)
        }
    }
}
