/*
 * Builds an email-change verification link from a deep link's parameters, needing only the two
 * shared values.
 */
package com.solmenix.cxr.business.model

data class VerifyChangeEmailDeepLink(
    override val uuid: String,
    override val emailToken: String,
) : VerifyEmailDeepLink {
    companion object {

        fun from(deepLink: DeepLink): VerifyChangeEmailDeepLink? {
            val uuid: String? = deepLink.params["uuid"]
            val emailToken: String? = deepLink.params["emailtoken"]
            // If either key is missing the result is null, not a partial link; an empty value
            // still passes.
            return if (uuid != null && emailToken != null) {
                VerifyChangeEmailDeepLink(uuid, emailToken)
            } else {
                null
            }
        }

    }
}
