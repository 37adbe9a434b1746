/*
 * Maps each email link kind to the custom event name that registerLinkTrackingEvent logs.
 */
package com.solmenix.cxr.business.client

enum class BrazeEmailLinkTracking(val eventName: String) {
    FORGOT_PASSWORD("email_forgot_password_link_click"),
    REGISTRATION("email_registration_link_click"),
    VERIFY_EMAIL("email_verification_link_click")
}
