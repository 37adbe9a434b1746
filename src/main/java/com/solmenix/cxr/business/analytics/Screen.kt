/*
 * Each screen's value is the string sent to the backends. Earlier values use underscores, while
 * the summary and feed values use hyphens, and ACTIVITY_FEED sends "your-activity".
 */
package com.solmenix.cxr.business.analytics

enum class Screen(val value: String) {

    LOGIN("login"),
    HOME("home"),

    EMAIL_REMINDER_CALL_US("email_reminder_call_us"),
    FORGOTTEN_EMAIL_CALL_US("forgotten_email_call_us"),

    FORGOTTEN_PASSWORD("forgotten_password"),
    CREATE_PASSWORD("create_password"),
    RESET_PASSWORD("reset_password"),

    REGISTER_FOR_ONLINE_ACCOUNT("register_for_online_account"),
    VERIFYING_EMAIL("verifying_email"),
    VERIFYING_EMAIL_FAILED("verifying_email_failed"),

    ACTIVITY_FEED("your-activity"),
    REFUND_SUMMARY("refund-summary"),
    PAYMENT_SUMMARY("payment-summary"),
    TOPUP_SUMMARY("top-up-summary"),
    BILL_SUMMARY("bill-summary")

}
