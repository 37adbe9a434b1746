/*
 * Turns Retrofit call outcomes into either a success callback or a SolmenixError, caching each
 * decoded body under its request URL and tracking connectivity. Both enqueue variants build a
 * Callback that passes through the shared onResponse, onFailure and responseError helpers.
 * responseError turns error bodies into typed errors by trying several JSON shapes with the shared
 * Moshi instance. Transport failures send a probe through TestConnectionAPI, and its outcome
 * decides between a server error and NetworkError and drives the local connectivity broadcasts
 * through the isConnected flag.
 */
package com.solmenix.cxr.network

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.solmenix.cxr.SolmenixApplication
import com.solmenix.cxr.network.model.AuthorisationError
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.SolmenixResponse
import com.solmenix.cxr.network.model.GenericError
import com.solmenix.cxr.network.model.NetworkError
import com.solmenix.cxr.network.model.PasswordlessError
import com.solmenix.cxr.network.model.ReadSubmissionError
import com.solmenix.cxr.network.retrofit.TestConnectionAPI
import com.solmenix.cxr.utils.ConnectionBroadcastReceiver
import com.solmenix.cxr.utils.JsonParser
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Types

import java.util.concurrent.atomic.AtomicBoolean

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * The standard, default implementation of [NetworkManager]
 *
 * Handles network requests using retrofit, the okhttp library and moshi.
 *
 * Uses [Timber] for logging
 */
class StandardNetworkManager(private val networkCache: NetworkCache, private val testConnectionAPI: TestConnectionAPI): NetworkManager {

    /**
     * Last known connectivity. It starts true, so no connected broadcast is sent until a
     * disconnect has been seen; being atomic makes the check-and-set in handleConnected a single
     * step.
     */
    private var isConnected = AtomicBoolean(true)

    /**
     * The Void overload below is used for calls with no body, so its success takes no argument and
     * nothing is cached.
     */
    override fun <T> enqueue(call: Call<T>, success: (data: T) -> Unit, failure: (error: SolmenixError) -> Unit) {
        Timber.d("making request to ${call.request().url}")
        call.enqueue(createCallback(success, failure))
    }

    override fun enqueue(call: Call<Void>, success: () -> Unit, failure: (error: SolmenixError) -> Unit) {
        Timber.d("making request to ${call.request().url}")
        call.enqueue(createCallback(success, failure))
    }

    /**
     * Returns the last successful body stored under this exact URL string, query included; the
     * result is untyped, so the caller must cast it.
     */
    override fun cachedResponse(url: String): Any? {
        return networkCache.get(url)
    }

    /**
     * Fire-and-forget probe whose only effect is the connectivity state and its broadcasts.
     */
    override fun testConnection() {
        checkConnectivity {
            if (it) handleConnected() else handleNotConnected()
        }
    }

    private fun <T> createCallback(success: (data: T) -> Unit, failure: (error: SolmenixError) -> Unit): Callback<T> {
        return object : Callback<T> {
            override fun onFailure(call: Call<T>?, t: Throwable?) {
                onFailure(call, t, failure)
            }

            override fun onResponse(call: Call<T>?, response: Response<T>?) {
                // Runs first for every response: a null response is reported as a failure there
                // and the return below keeps success from running, while a non-null one marks the
                // app connected even for HTTP error statuses.
                onResponse(call, response, failure)

                if (response == null) return

                if (response.isSuccessful) {
                    Timber.d("request to ${call?.request()?.url ?: "(unknown url)"} successful - http status: ${response.code()}")
                    // A 2xx response with no body, such as a 204 on a typed call, is reported as a
                    // failure rather than passed to success.
                    val body = response.body() ?: return failure(GenericError("received null body", "failure", 0))
                    // Caches under the full request URL before success runs, so cachedResponse
                    // already returns this body inside the success callback.
                    call?.request()?.url?.toString()?.let { url ->
                        networkCache.put(url, body)
                    }
                    success(body)
                } else {
                    responseError(response, call, failure)
                }
            }
        }
    }

    private fun createCallback(success: () -> Unit, failure: (error: SolmenixError) -> Unit): Callback<Void> {
        return object : Callback<Void> {
            override fun onFailure(call: Call<Void>?, t: Throwable?) {
                onFailure(call, t, failure)
            }

            override fun onResponse(call: Call<Void>?, response: Response<Void>?) {
                onResponse(call, response, failure)

                if (response == null) return

                if (response.isSuccessful) {
                    Timber.d("request void to ${call?.request()?.url ?: "(unknown url)"} successful - http status: ${response.code()}")
                    success()
                } else {
                    responseError(response, call, failure)
                }
            }
        }
    }

    /**
     * Transport or conversion failure; apart from the JSON case, the caller's failure callback
     * fires only later, once the probe request completes.
     */
    private fun <T> onFailure(call: Call<T>?, t: Throwable?, failure: (error: SolmenixError) -> Unit) {
        call?.let {
            Timber.e("Error fetching ${call.request().url}")
            t?.printStackTrace()
        }

        // A JSON mismatch means the server did answer, so connectivity is not probed.
        if (t is JsonDataException) {
            failure(GenericError("bad data from server", "bad_response", 0))
        } else {
            // Any HTTP reply to the probe counts as connected, so the original failure is blamed
            // on the server; only a probe that also fails yields NetworkError.
            checkConnectivity {
                connected ->
                if (connected) {
                    handleConnected()
                    failure(GenericError("bad response from server", "bad_response", 0))
                } else {
                    handleNotConnected()
                    failure(NetworkError())
                }
            }
        }
    }

    /**
     * Does not return after the null case, so callers must stop themselves; handleConnected runs
     * either way.
     */
    private fun <T> onResponse(call: Call<T>?, response: Response<T>?, failure: (error: SolmenixError) -> Unit) {
        if (response == null) {
            Timber.e("received null response for url ${call?.request()?.url ?: "(unknown url)"}")
            failure(GenericError("received null response", "failure", 0))
        }
        handleConnected()
    }

    private fun <T> responseError(response: Response<T>, call: Call<T>?, failure: (error: SolmenixError) -> Unit) {

        // The error body can be read only once, so it is read here before branching and reused for
        // every parse attempt below.
        val responseString = response.errorBody()?.string()

        if (response.code() == 401) {
            try {
                var isPasswordless = false
                val type = Types.newParameterizedType(SolmenixResponse::class.java, PasswordlessError::class.java)
                val adapter: JsonAdapter<SolmenixResponse<PasswordlessError>> = JsonParser.moshi.adapter(type)

                try {
                    val json = adapter.fromJson(responseString ?: "")
                    // Only data.passwordless == true selects PasswordlessError; a missing body,
                    // null data or a JsonDataException all fall back to AuthorisationError.
                    isPasswordless = json?.data?.passwordless == true
                } catch (e: JsonDataException) {
                    Timber.e("error parsing JSON for ${SolmenixResponse::class}, ${e.localizedMessage}")
                }

                val actualError = if (isPasswordless) PasswordlessError(true) else AuthorisationError()
                failure(actualError)
            } catch (e: Exception) {
                // Other exceptions, such as malformed JSON, which Moshi throws as an IOException,
                // still yield AuthorisationError.
                failure(AuthorisationError())
            }
            return
        } else {
            if (responseString != null) {
                var data: SolmenixError? = null
                var errorString: String? = null
                // Tries the envelope with a ReadSubmissionError payload first, then with a
                // GenericError payload. The fallback runs only when the first parse throws or
                // returns null, not when it succeeds with null data.
                val type = Types.newParameterizedType(SolmenixResponse::class.java, ReadSubmissionError::class.java)
                val adapter: JsonAdapter<SolmenixResponse<ReadSubmissionError>> = JsonParser.moshi.adapter(type)
                var json: SolmenixResponse<*>? = null
                try {
                    json = adapter.fromJson(responseString)
                } catch (e: Exception) {
                    Timber.e("error parsing JSON for ${SolmenixResponse::class}, ${e.localizedMessage}")
                }

                if (json == null) {
                    val type2 =
                        Types.newParameterizedType(SolmenixResponse::class.java, GenericError::class.java)
                    val adapter2: JsonAdapter<SolmenixResponse<GenericError?>> = JsonParser.moshi.adapter(type2)
                    try {
                        json = adapter2.fromJson(responseString)
                    } catch (e: Exception) {
                        Timber.e("error parsing JSON for ${SolmenixResponse::class}, ${e.localizedMessage}")
                    }
                }

                if (json != null) {
                    // The cast assumes both envelope payload types are SolmenixError subtypes.
                    data = json.data as SolmenixError?
                }

                if (call != null) {
                    Timber.e(
                        "Error calling ${call.request().url} | ${response.code()} |" +
                                " $responseString"
                    )
                }

                // Parsed again, apart from data, only to get a message and status for the fallback
                // error built below.
                var json2: SolmenixResponse<GenericError?>? = null
                val type2 = Types.newParameterizedType(SolmenixResponse::class.java, GenericError::class.java)
                val adapter2: JsonAdapter<SolmenixResponse<GenericError?>> = JsonParser.moshi.adapter(type2)
                try {
                    json2 = adapter2.fromJson(responseString)
                } catch (e: Exception) {
                    Timber.e("error parsing JSON for ${SolmenixResponse::class}, ${e.localizedMessage}")
                    json2 = null
                }
                val genericError = json2?.data

                if (genericError?.message != null) {
                    errorString = genericError.message

                } else {
                    // When the envelope carries no message, the body is tried as a bare
                    // GenericError object.
                    try {
                        val genericOnlyError = JsonParser.moshi.adapter(GenericError::class.java).fromJson(responseString)
                        if (genericOnlyError != null) {
                            errorString = genericOnlyError.message
                        }
                    } catch (e: Exception) {
                        Timber.e("error parsing JSON for ${GenericError::class}, ${e.localizedMessage}")
                    }
                }

                // A typed payload wins. Otherwise a GenericError gets the message (empty if none),
                // the envelope status or "unknown", and the real HTTP code. For example, a 503
                // whose envelopes yield no payload and no status, but whose bare parse finds
                // message "down", gives GenericError("down", "unknown", 503).
                val finalData = data ?: GenericError(errorString ?: "", json2?.status ?: "unknown", response.code())
                failure(finalData)
                return

            } else {
                Timber.e("Unknown error for request to url ${call?.request()?.url ?: "(unknown url)"}")
                // An error status with no error body reports code 0, not the HTTP status.
                return failure(GenericError("Unknown error", "unknown", 0))
            }
        }
    }

    /**
     * Broadcasts only on a false-to-true transition, so repeated successes stay silent.
     */
    private fun handleConnected() {
        if (!isConnected.getAndSet(true)) {
            LocalBroadcastManager.getInstance(SolmenixApplication.instance).sendBroadcast(ConnectionBroadcastReceiver.isConnectedIntent(true))
        }
    }

    private fun handleNotConnected() {
        // Unlike handleConnected, every call broadcasts, even when already disconnected.
        isConnected.set(false)
        LocalBroadcastManager.getInstance(SolmenixApplication.instance).sendBroadcast(ConnectionBroadcastReceiver.isConnectedIntent(false))
    }

    /**
     * Asynchronous: the callback runs when the probe completes. Any HTTP response, even an error
     * status, passes true; only a transport failure passes false.
     */
    private fun checkConnectivity(callback: (result: Boolean) -> Unit = { }) {
        testConnectionAPI.testConnection().enqueue(object : Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable) {
                callback(false)
            }

            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                callback(true)
            }
        })
    }
}
