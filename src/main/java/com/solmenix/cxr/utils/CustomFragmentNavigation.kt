package com.solmenix.cxr.utils

/**
 * Specification for Fragments that require custom instructions
 * around whether they can be navigated to, or shown on the tabbed view currently.
 */
interface CustomFragmentNavigation {
    /**
     * Specifies whether the current functionality this Fragment provides, for
     * example whether the user is charging or not, should result
     * in this view being shown on the navigation, or be hidden.
     */
    fun shouldNavigateTo(): Boolean
}
