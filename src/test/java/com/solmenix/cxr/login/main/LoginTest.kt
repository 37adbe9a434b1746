package com.solmenix.cxr.login.main

import com.solmenix.cxr.AppTest
import org.junit.Test

class LoginTest : AppTest() {

    @Test
    fun logInWithEmailAndPasswordOpensTheMainTabs() {
        startLoggedIn()
    }
}
