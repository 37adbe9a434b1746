/*
 * Details of one rejected read, including a conflicting read's id, value and date, all as nullable
 * strings.
 */
package com.solmenix.cxr.network.model

class ReadError(
    val message: String?,
    val type: String?,
    val meterSerialNumber: String?,
    val registerNumber: String?,
    val conflictingReadId: String?,
    val conflictingReadValue: String?,
    val conflictingReadDate: String?
)
