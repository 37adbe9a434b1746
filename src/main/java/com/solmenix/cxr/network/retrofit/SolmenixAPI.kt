/*
 * The main Retrofit contract for the service, covering customer, account, meter, bill, auth,
 * activity, refer-a-friend and payment endpoints. Nearly every call returns its payload inside
 * SolmenixResponse, and list endpoints nest a ResultsListResponse inside it. Most calls are keyed
 * by customerId, often with accountId as well, so callers need both ids before reaching
 * account-level data. Each method only builds a Call, and no request is sent until the caller
 * executes or enqueues it.
 */
package com.solmenix.cxr.network.retrofit

import com.solmenix.cxr.business.model.PaymentSubmissionRequest
import com.solmenix.cxr.business.model.PaymentSubmissionResponse
import com.solmenix.cxr.business.model.ResultsListResponse
import com.solmenix.cxr.business.model.SavedPaymentMethod
import com.solmenix.cxr.data.repositories.activityfeed.ActivityItem
import com.solmenix.cxr.network.model.AccountsResponse
import com.solmenix.cxr.network.model.Address
import com.solmenix.cxr.network.model.AgreementMeterPointsResponse
import com.solmenix.cxr.network.model.AgreementsResponse
import com.solmenix.cxr.network.model.BillLocationResponse
import com.solmenix.cxr.network.model.BillsResponse
import com.solmenix.cxr.network.model.Customer
import com.solmenix.cxr.network.model.SolmenixResponse
import com.solmenix.cxr.network.model.EmailExists
import com.solmenix.cxr.network.model.LoginResponse
import com.solmenix.cxr.network.model.MeterPointReadsResponse
import com.solmenix.cxr.network.model.NoDataResponse
import com.solmenix.cxr.network.model.Payment
import com.solmenix.cxr.network.model.PostMeterReadSubmissionRequest
import com.solmenix.cxr.network.model.ReferAFriendConfigResponse
import com.solmenix.cxr.network.model.ReferAFriendResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface SolmenixAPI {
    /**
     * The postcode fills a single path segment, and Retrofit URL-encodes it, so a space in the
     * postcode does not split the path.
     */
    @GET("/address-lookup/v1/address-lookup/{query}")
    fun addressLookup(@Path("query") postcode: String): Call<SolmenixResponse<List<Address>>>

    /**
     * This call hits the same endpoint and method as changePassword, so the two differ only in the
     * keys the caller puts in the map.
     */
    @PATCH("/auth/v2/users/{userId}")
    fun changeEmail(@Path("userId") userId: String, @Body params: Map<String, String>): Call<SolmenixResponse<NoDataResponse>>

    @PATCH("/auth/v2/users/{userId}")
    fun changePassword(@Path("userId") userId: String, @Body params: Map<String, String>): Call<SolmenixResponse<NoDataResponse>>

    /**
     * Unlike most paths here, this one has no leading slash, so Retrofit resolves it against the
     * base URL's own path instead of the host root.
     */
    @PATCH("customers/v1/customers/{customerId}")
    fun changeUserDetails(@Path("customerId") customerId: String, @Body params: Map<String, String>): Call<SolmenixResponse<NoDataResponse>>

    @GET("/customers/v1/customers/{customerId}")
    fun getCustomer(@Path("customerId") customerId: String): Call<SolmenixResponse<Customer>>

    @GET("/customers/v1/customers/{customerId}/accounts")
    fun getAccounts(@Path("customerId") customerId: String): Call<SolmenixResponse<AccountsResponse>>

    @GET("/meters/v1/customers/{customerId}/accounts/{accountId}/agreement-meter-points")
    fun getAgreementMeterPoints(@Path("customerId") customerId: String, @Path("accountId") accountId: String): Call<SolmenixResponse<AgreementMeterPointsResponse>>

    @GET("/customers/v1/customers/{customerId}/accounts/{accountId}/agreements")
    fun getAgreements(@Path("customerId") customerId: String, @Path("accountId") accountId: String): Call<SolmenixResponse<AgreementsResponse>>

    @GET("/paperless/v3/customers/{customerId}/accounts/{accountId}/bills")
    fun getBills(@Path("customerId") customerId: String, @Path("accountId") accountId: String): Call<SolmenixResponse<BillsResponse>>

    /**
     * There is no fixed path: the caller passes the whole location, and Retrofit resolves it
     * against the base URL if it is relative.
     */
    @GET
    fun getBillPdfLocation(@Url path: String): Call<SolmenixResponse<BillLocationResponse>>

    @GET("/meters/v1/customers/{customerId}/meter-points/{mpxn}/reads")
    fun getMeterReads(@Path("customerId") customerId: String, @Path("mpxn") meterPointId: String): Call<SolmenixResponse<MeterPointReadsResponse>>

    /**
     * Reads are posted to the v2 meters path, while getMeterReads fetches them from v1, so the
     * same meter point id must be valid for both.
     */
    @POST("/meters/v2/customers/{customerId}/meter-points/{mpxn}/reads")
    fun postMeterReads(
        @Path("customerId") customerId: String,
        @Path("mpxn") meterPointId: String,
        @Body submissionRequest: PostMeterReadSubmissionRequest
    ): Call<SolmenixResponse<NoDataResponse>>

    /**
     * This call takes no user id, so it can run before one is known, and its LoginResponse is
     * where later user-scoped calls can get one.
     */
    @POST("/auth/v2/tokens")
    fun login(@Body params: Map<String, String>): Call<SolmenixResponse<LoginResponse>>

    /**
     * This path also has no leading slash, so it is resolved relative to the base URL's path.
     */
    @POST("alternative-registration/v1/customers/email-addresses")
    fun registerOnlineAccount(@Body params: Map<String, String>): Call<SolmenixResponse<NoDataResponse>>

    @PUT("/auth/v2/users/{userId}/email")
    fun verifyEmailToken(@Path("userId") userId: String, @Body params: Map<String, String>): Call<SolmenixResponse<NoDataResponse>>

    @POST("/auth/v2/password-reset-tokens")
    fun forgottenPassword(@Body params: Map<String, String>): Call<SolmenixResponse<NoDataResponse>>

    /**
     * Unlike the other auth writes, this call declares its data as a String instead of
     * NoDataResponse.
     */
    @PUT("/auth/v2/users/{userId}/password")
    fun resetPassword(@Path("userId") userId: String, @Body params: Map<String, String>): Call<SolmenixResponse<String>>

    /**
     * Each map entry becomes its own query parameter, so the map's keys decide which lookup is
     * made, for example an account number together with a postcode.
     */
    @GET("/alternative-registration/v1/customers")
    fun verifyUserByAccountAndPostcode(@QueryMap params: Map<String, String>): Call<SolmenixResponse<ResultsListResponse<EmailExists>>>

    @POST("/customer-support/v1/customer-support")
    fun postReportProblem(@Body params: Map<String, String>): Call<SolmenixResponse<NoDataResponse>>

    /**
     * The customer id is sent as a query parameter here, not as a path segment as in the other
     * customer calls.
     */
    @GET("/refer-a-friend/v1/code")
    fun getReferAFriend(@Query("customerId") customerId: String): Call<SolmenixResponse<ReferAFriendResponse>>

    /**
     * Returns the config body directly, without the SolmenixResponse wrapper used elsewhere.
     */
    @GET("/refer-a-friend/v1/config")
    fun getReferAFriendConfig(): Call<ReferAFriendConfigResponse>

    /**
     * Retrofit repeats a List query once per element, so ["a","b"] becomes
     * activity-type=a&activity-type=b, and the map then adds any further parameters.
     */
    @GET("/activities/v2/customers/{customerId}/activities")
    fun getActivity(
        @Path("customerId") customerId: String,
        @Query("activity-type") activityType: List<String>,
        @Query("payments.status") paymentStatus: List<String>,
        @QueryMap params: Map<String, String>
    ): Call<SolmenixResponse<List<ActivityItem>>>

    /**
     * Retrofit leaves out null query values, so passing null for limit, page or status drops that
     * parameter and the server's default applies.
     */
    @GET("/payments/v2/customers/{customerId}/accounts/{accountId}/payments")
    fun paymentsHistory(
        @Path("customerId") customerId: String, @Path("accountId") accountId: String,
        @Query("limit") limit: String?, @Query("page") page: String?, @Query("status") status: String?
    ): Call<SolmenixResponse<ResultsListResponse<Payment>>>


    /**
     * This call returns the stored card methods for one account; their ids are what
     * deletePaymentMethod takes.
     */
    @GET("/payments/v2/customers/{customerId}/accounts/{accountId}/stripe-payment-methods")
    fun savedPaymentMethods(
        @Path("customerId") customerId: String, @Path("accountId") accountId: String
    ): Call<SolmenixResponse<ResultsListResponse<SavedPaymentMethod>>>

    @POST("/payments/v2/customers/{customerId}/accounts/{accountId}/stripe-payments")
    fun createPayment(
        @Path("customerId") customerId: String, @Path("accountId") accountId: String,
        @Body submissionRequest: PaymentSubmissionRequest
    ): Call<SolmenixResponse<PaymentSubmissionResponse>>

    /**
     * The relative path resolves against the base URL's path, and the Void type means only the
     * status code matters, since any body is discarded.
     */
    @DELETE("payments/v2/customers/{customerId}/accounts/{accountId}/stripe-payment-methods/{paymentMethodId}")
    fun deletePaymentMethod(
        @Path("customerId") customerId: String,
        @Path("accountId") accountId: String,
        @Path("paymentMethodId") paymentMethodId: String
    ): Call<Void>

    /**
     * The relative path and the untyped Any payload fit a call built only to exercise the
     * SolmenixResponse parsing.
     */
    @GET("unitTestOnly")
    fun testApiCall(): Call<SolmenixResponse<Any>>
}
