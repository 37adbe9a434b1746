/*
 * Pairs a meter with the readings entered for its registers, matched by position. From that
 * pairing it builds the outgoing request, picks out readings at or below each register's previous
 * read, and maps server errors back to registers.
 */
package com.solmenix.cxr.network.model

import com.solmenix.cxr.meterread.DetailedMeter
import java.io.Serializable
import java.util.Date

data class MeterReadSubmission(val detailedMeter: DetailedMeter, val registerReadings: FloatArray, val overrideReason: List<OverrideReason>? = null, val date: Date = Date()) :
    Serializable {
    /**
     * Rebuilt on every access from the current fields, including the date set when the submission
     * was created.
     */
    val request: PostMeterReadSubmissionRequest
        get() = PostMeterReadSubmissionRequest.from(detailedMeter, registerReadings, date, overrideReason)

    /**
     * Keeps a register when its reading is not above its previous read, and a missing previous
     * read counts as 0. For example, with a previous read of 1200.5, a reading of 1200.5 is kept
     * and 1201 is dropped. registerReadings needs an entry for every register index.
     */
    fun meterReadValues(): List<Pair<MeterRegister, Float>> {
        val meterReadValues = ArrayList<Pair<MeterRegister, Float>>()
        detailedMeter.registers?.forEachIndexed { index, meterRegister ->
            if (registerReadings[index] <= (meterRegister.previousRead?.value ?: 0f)) {
                meterReadValues.add(Pair(meterRegister, registerReadings[index]))
            }
        }

        return meterReadValues
    }

    /**
     * A register gets one triple for each error whose registerNumber equals its industry id, so it
     * may appear several times or not at all. Results follow register order, then error order.
     */
    fun mapErrorAndReadValueToRegister(readSubmissionError: ReadSubmissionError): List<Triple<MeterRegister, Float, ReadError>> {
        val errorMeterRead = ArrayList<Triple<MeterRegister, Float, ReadError>>()
        detailedMeter.registers?.forEachIndexed { index, meterRegister ->
            readSubmissionError.errors.forEach {
                if (meterRegister.registerIndustryId == it.registerNumber) {
                    errorMeterRead.add(Triple(meterRegister, registerReadings[index], it))
                }
            }
        }

        return errorMeterRead
    }
}
