/*
 * Holds each settings row's icon, label and chevron flag. The chevron shows unless an entry passes
 * false, and the fragment maps each entry to a coordinator call.
 */
package com.solmenix.cxr.settings.main

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.solmenix.cxr.R

enum class SettingsSectionItem(
    @DrawableRes val iconResId: Int,
    @StringRes val labelResId: Int,
    val isChevronRequired: Boolean = true,
) {

    PRIVACY(
        iconResId = R.drawable.ic_settings_document,
        labelResId = R.string.privacy_policy
    ),
    TERMS(
        iconResId = R.drawable.ic_settings_document,
        labelResId = R.string.terms_and_conditions
    )

}
