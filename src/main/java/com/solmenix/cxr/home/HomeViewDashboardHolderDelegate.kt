/*
 * Reports a dashboard tap by index; the adapter resolves it to the card's URL.
 */
package com.solmenix.cxr.home

interface HomeViewDashboardHolderDelegate {
    fun dashboardItemClicked(index: Int)
}
