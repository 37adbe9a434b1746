package com.solmenix.cxr.meterread

import java.util.Date

/**
 *  Listener used to inform the parent UI that a meter submission has been made
 */
interface MeterReadingsListener {

    /**
     * Reports a submission for one meter with the chosen date and its register readings.
     */
    fun onSubmitClicked(detailedMeter: DetailedMeter, readingDate: Date, registerReadings: FloatArray)

}
