/*
 * Exposes one shared, reassignable SimpleDateFormat for timestamps ending in a literal Z, using
 * the default locale.
 */
package com.solmenix.cxr.utils

import java.text.SimpleDateFormat
import java.util.Locale

/** Handles the network date format */
class NetworkDateFormatter {
    companion object {
        var networkDateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
    }
}
