/*
 * Retrofit calls that fetch the card-content and help-content JSON lists; nothing is sent until
 * the caller executes or enqueues the returned Call.
 */
package com.solmenix.cxr.network.retrofit

import com.solmenix.cxr.network.model.CardContent
import com.solmenix.cxr.network.model.HelpContent
import retrofit2.Call
import retrofit2.http.GET

interface AppContentAPI {
    @GET("/card-content/v1/card-contents.json")
    fun getCardContents(): Call<List<CardContent>>

    @GET("/help-content/v1/help-contents.json")
    fun getHelp(): Call<List<HelpContent>>
}
