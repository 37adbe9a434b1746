/*
 * Meter row contract: the adapter supplies a nullable meter list, and OnMeterClickListener reports
 * a tapped meter back.
 */
package com.solmenix.cxr.home

import com.solmenix.cxr.business.model.TopUpMeterProduct

interface HomeMetersViewHolder {
    fun setMeters(meters: List<TopUpMeterProduct>?)

    interface OnMeterClickListener {
        fun clickedMeterPoint(point: TopUpMeterProduct)
    }
}
