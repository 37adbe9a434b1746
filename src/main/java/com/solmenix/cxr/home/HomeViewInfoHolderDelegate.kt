/*
 * The info row's button tap; the adapter wraps one per row to tell rows apart.
 */
package com.solmenix.cxr.home

interface HomeViewInfoHolderDelegate {
    fun infoHolderButtonClicked()
}
