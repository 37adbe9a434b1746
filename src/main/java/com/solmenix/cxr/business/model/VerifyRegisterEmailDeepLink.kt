/*
 * Builds a registration verification link from a deep link, adding the email address and reset
 * token to the shared uuid and token.
 */
package com.solmenix.cxr.business.model

data class VerifyRegisterEmailDeepLink(
    override val uuid: String,
    override val emailToken: String,
    val emailAddress: String,
    val resetToken: String,
) : VerifyEmailDeepLink {
    companion object {

        fun from(deepLink: DeepLink): VerifyRegisterEmailDeepLink? {
            val uuid: String? = deepLink.params["uuid"]
            val emailToken: String? = deepLink.params["emailtoken"]
            val emailAddress: String? = deepLink.params["emailaddress"]
            val resetToken: String? = deepLink.params["resettoken"]
            // All four keys must be present: a link with uuid and emailtoken but no resettoken
            // gives null here.
            return if (uuid != null && emailToken != null && emailAddress != null && resetToken != null) {
                VerifyRegisterEmailDeepLink(uuid, emailToken, emailAddress, resetToken)
            } else {
                null
            }
        }

    }
}
