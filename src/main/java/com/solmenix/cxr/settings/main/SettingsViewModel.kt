/*
 * Supplies the list of sections, in display order, that the fragment passes to its adapter.
 */
package com.solmenix.cxr.settings.main

import androidx.lifecycle.ViewModel

class SettingsViewModel : ViewModel() {

    fun generateSettingsSections(): List<SettingsSection> {
        return listOf(
            SettingsSection.LEGAL
        )
    }

}
