/*
 * Groups settings items under an optional title. A titleResId of 0 makes the section holder hide
 * the title, as happens for LEGAL.
 */
package com.solmenix.cxr.settings.main

import androidx.annotation.StringRes

enum class SettingsSection(
    @StringRes val titleResId: Int,
    val items: List<SettingsSectionItem>,
) {

    LEGAL(
        titleResId = 0,
        items = listOf(
            SettingsSectionItem.PRIVACY,
            SettingsSectionItem.TERMS
        )
    )

}
