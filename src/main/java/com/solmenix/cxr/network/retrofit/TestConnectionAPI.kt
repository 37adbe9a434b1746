package com.solmenix.cxr.network.retrofit

import retrofit2.Call
import retrofit2.http.OPTIONS

interface TestConnectionAPI {
    @OPTIONS("/*")
    fun testConnection(): Call<Void>
}
