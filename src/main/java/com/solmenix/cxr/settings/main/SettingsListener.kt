/*
 * Callback from section rows to their host, which receives the tapped item.
 */
package com.solmenix.cxr.settings.main

interface SettingsListener {
    fun itemClicked(
        item: SettingsSectionItem
    )
}
