/*
 * Builds a password-reset link model from a DeepLink's params, read by the lowercase keys shown.
 */
package com.solmenix.cxr.business.model

data class ForgotPasswordDeepLink(
    val uuid: String,
    val resetToken: String,
    val emailAddress: String?
) {
    companion object {
        fun from(deepLink: DeepLink): ForgotPasswordDeepLink? {
            val uuid = deepLink.params["uuid"]
            val resetToken = deepLink.params["resettoken"]
            val emailAddress = deepLink.params["emailaddress"]

            // Without both uuid and resettoken the result is null; a missing email is allowed.
            return if (uuid != null && resetToken != null) {
                ForgotPasswordDeepLink(uuid, resetToken, emailAddress)
            } else {
                null
            }
        }
    }
}
