/*
 * Contract shared by address and balance rows: title and button string ids, then text and button
 * visibility.
 */
package com.solmenix.cxr.home

interface HomeViewInfoHolder {
    fun setLabels(titleResId: Int, buttonResId: Int)
    fun setInfo(infoText: String?, showButton: Boolean)
}
