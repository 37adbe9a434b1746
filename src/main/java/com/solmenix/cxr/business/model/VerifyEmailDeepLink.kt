/*
 * Fields common to both verification links; Serializable so they travel whole.
 */
package com.solmenix.cxr.business.model

import java.io.Serializable

interface VerifyEmailDeepLink : Serializable {

    val uuid: String

    val emailToken: String

}
