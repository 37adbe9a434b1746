/*
 * Lists every row type of the profile list in display-independent order, with the layout to
 * inflate, an optional icon, label and value string resources, and whether a chevron is shown.
 * Headers use the session header layout, read-only fields use the info layout, and tappable
 * options use the section option layout. A value of 0 stands where an entry gives no resource, and
 * isChevronRequired is never overridden, so it is true for every entry.
 */
package com.solmenix.cxr.yourprofile.main

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.solmenix.cxr.R

enum class YourProfileSectionItem(
    val layoutId: Int,
    @DrawableRes val iconResId: Int = 0,
    @StringRes val labelResId: Int,
    @StringRes val valueResId: Int = 0,
    val isChevronRequired: Boolean = true
) {
    ACCOUNT_NAME(
        layoutId = R.layout.item_your_profile_holder_name,
        labelResId = R.string.account_holder_name_semicolon
    ),
    ELECTRICITY_ACCOUNT_NUMBER(
        layoutId = R.layout.item_your_profile_info,
        labelResId = R.string.electricity_account_number_semicolon
    ),
    GAS_ACCOUNT_NUMBER(
        layoutId = R.layout.item_your_profile_info,
        labelResId = R.string.gas_account_number_semicolon
    ),
    ACCOUNT_NUMBER(
        layoutId = R.layout.item_your_profile_info,
        labelResId = R.string.account_number_semicolon
    ),
    SUPPLY_ADDRESS(
        layoutId = R.layout.item_your_profile_info,
        labelResId = R.string.supply_address_semicolon
    ),
    ACCOUNT_DETAILS(
        layoutId = R.layout.item_your_profile_session_header,
        labelResId = R.string.your_account_details
    ),
    EMAIL(
        layoutId = R.layout.item_your_profile_section_option,
        labelResId = R.string.email
    ),
    CONTACT_NUMBER(
        layoutId = R.layout.item_your_profile_section_option,
        labelResId = R.string.contact_number
    ),
    /**
     * Unlike EMAIL and CONTACT_NUMBER, this option has an icon and gets its fixed text through
     * valueResId, leaving labelResId as 0.
     */
    PASSWORD(
        layoutId = R.layout.item_your_profile_section_option,
        iconResId = R.drawable.ic_password,
        labelResId = 0,
        valueResId = R.string.password
    ),
    PAYMENT_DETAILS(
        layoutId = R.layout.item_your_profile_session_header,
        labelResId = R.string.your_payment_details
    ),
    BILLING_ADDRESS(
        layoutId = R.layout.item_your_profile_section_option,
        iconResId = R.drawable.ic_history,
        labelResId = 0,
        valueResId = R.string.billing_address
    )
}
