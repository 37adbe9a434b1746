/*
 * Builds tokens from URL-safe, unpadded Base64 parts joined by dots and checks what
 * LoginJWT.fromToken reads from them. The header is an empty object and the signature a plain
 * string, so only the payload decides the outcome.
 */
package com.solmenix.cxr.login

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import com.solmenix.cxr.AppTest

class LoginJWTTest : AppTest() {
    private fun part(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    @Test
    fun readsSubjectAndCustomerIdFromThePayload() {
        val payload = """{"iss":"i","sub":"user-1","scope":"customer","jti":"j","iat":1,"exp":2,"data":{"customerId":"100001"}}"""
        val jwt = LoginJWT.fromToken("${part("{}")}.${part(payload)}.sig")!!

        assertEquals("user-1", jwt.subject)
        assertEquals("100001", jwt.data.customerId)
    }

    @Test
    fun rejectsATokenWithoutThreePartsOrClaims() {
        assertNull(LoginJWT.fromToken("only.two"))
        // Three parts are not enough: a payload holding only a subject also gives null.
        assertNull(LoginJWT.fromToken("${part("{}")}.${part("""{"sub":"user-1"}""")}.sig"))
    }
}
