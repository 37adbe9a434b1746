/*
 * Thin adapter passing boolean custom attributes from EcoAppboyUser through to the SDK's
 * AppboyUser.
 */
package com.solmenix.cxr.business.client

import com.appboy.AppboyUser

class StandardEcoAppboyUser(
    private val appboyUser: AppboyUser
) : EcoAppboyUser {
    override fun setCustomUserAttribute(key: String, value: Boolean) {
        appboyUser.setCustomUserAttribute(key, value)
    }
}
