/*
 * Callbacks through which profile rows report taps and fetch their display text.
 */
package com.solmenix.cxr.yourprofile.main

interface YourProfileListener {
    fun itemClicked(item: YourProfileSectionItem)
    fun getItemValueText(item: YourProfileSectionItem): String
    fun accountNameHelpClicked()
}
