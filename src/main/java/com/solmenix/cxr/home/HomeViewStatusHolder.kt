/*
 * Status row contract; the adapter passes the nullable StatusCard on each bind.
 */
package com.solmenix.cxr.home

import com.solmenix.cxr.business.model.StatusCard

interface HomeViewStatusHolder {
    fun setCard(card: StatusCard?)
}
