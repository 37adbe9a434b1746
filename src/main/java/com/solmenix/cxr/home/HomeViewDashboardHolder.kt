/*
 * Dashboard row contract: a nullable card list, plus separator visibility tied to balance
 * presence.
 */
package com.solmenix.cxr.home

import com.solmenix.cxr.network.model.CardContent

interface HomeViewDashboardHolder {
    fun setItems(items: List<CardContent>?)
    fun showSeparator(showSeparator: Boolean)
}
