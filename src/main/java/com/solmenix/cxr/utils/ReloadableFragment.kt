package com.solmenix.cxr.utils

/**
 * Implemented by fragments that can redraw their content when asked to.
 */
interface ReloadableFragment {
    /**
     * Requests the fragment to refresh its view.
     */
    fun reloadRequested()
}
