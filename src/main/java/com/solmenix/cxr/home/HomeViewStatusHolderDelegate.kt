/*
 * The status row's button tap with a URL, passed unchanged to the adapter's delegate.
 */
package com.solmenix.cxr.home

interface HomeViewStatusHolderDelegate {
    fun statusButtonClicked(url: String)
}
