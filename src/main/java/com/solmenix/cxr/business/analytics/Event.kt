/*
 * Maps each event constant to a string value; LOGIN_RESULT maps to "login".
 */
package com.solmenix.cxr.business.analytics

enum class Event(val value: String) {

    LOGIN_RESULT("login")

}
