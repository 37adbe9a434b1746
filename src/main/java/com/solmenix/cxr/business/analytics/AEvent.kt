/*
 * Contract for analytics events, which must be Serializable and carry a name.
 */
package com.solmenix.cxr.business.analytics

import java.io.Serializable

interface AEvent: Serializable {

    /**
     * StandardAppAnalytics sends this as the event name and drops it from the parameters.
     */
    val name: String

}
