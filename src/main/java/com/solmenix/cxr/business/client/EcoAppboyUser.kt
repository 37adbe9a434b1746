/*
 * Narrow user wrapper that only sets boolean custom attributes, such as the login flag.
 */
package com.solmenix.cxr.business.client

interface EcoAppboyUser {
    fun setCustomUserAttribute(key: String, value: Boolean)
}
