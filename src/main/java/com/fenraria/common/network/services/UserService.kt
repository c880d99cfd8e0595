/*
 * Declares the Retrofit endpoints for the user's account, payment details, notifications, coupon
 * preferences and app content. Retrofit builds the implementation from the annotations, and each
 * relative path resolves against the base URL of the Retrofit instance that creates it. Most
 * methods are suspend functions returning Response<T>, so an HTTP error status comes back as a
 * Response whose isSuccessful is false rather than as an exception, while I/O failures still
 * throw. Three methods return Call<T> instead and send nothing until the caller runs them. Several
 * endpoints share one path and differ only by HTTP method or body type.
 */
package com.fenraria.common.network.services

import com.fenraria.common.models.couponPreferences.GJCouponPreference
import com.fenraria.common.network.request.GJNotificationAcknowledgmentRequest
import com.fenraria.common.network.requests.GJConvertRestrictedUserRequest
import com.fenraria.common.network.requests.GJEmailRequest
import com.fenraria.common.network.requests.GJGetRestrictedUserRequest
import com.fenraria.common.network.requests.GJPayPalConnectRequest
import com.fenraria.common.network.requests.GJRatingRequest
import com.fenraria.common.network.requests.GJRegisterRequest
import com.fenraria.common.network.requests.GJUpdateBankAccountRequest
import com.fenraria.common.network.requests.GJUpdateNewsletterFlagRequest
import com.fenraria.common.network.requests.GJUpdateUserImageRequest
import com.fenraria.common.network.requests.GJUpdateUserRequest
import com.fenraria.common.network.requests.GJUpdateUserTokenRequest
import com.fenraria.common.network.responses.ClaimDataResponse
import com.fenraria.common.network.responses.GJAppVersionResponse
import com.fenraria.common.network.responses.GJBannersResponse
import com.fenraria.common.network.responses.GJCouponPreferencesResponse
import com.fenraria.common.network.responses.GJFAQsResponse
import com.fenraria.common.network.responses.GJInfluencerStatsResponse
import com.fenraria.common.network.responses.GJResponse
import com.fenraria.common.network.responses.GJRestrictedUserCreationResponse
import com.fenraria.common.network.responses.GJSessionResponse
import com.fenraria.common.network.responses.GJUserCouponPreferencesResponse
import com.fenraria.common.network.responses.IPResponse
import com.fenraria.common.network.responses.UserAccountResponse
import com.fenraria.common.network.responses.UserResponse
import com.fenraria.common.tracking.GJUserAnalyticRequest
import com.fenraria.greenjinncoupons.network.requests.GJFingerPrintRequest
import com.fenraria.greenjinncoupons.network.responses.SharedLinkResponse
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface UserService {

    /**
     * These paths are const val because annotation arguments must be compile-time constants, which
     * lets the annotations below refer to them by name.
     */
    companion object {
        const val register = "v3/user/register"
        const val restrictedUserConversion = "user/activate/restricted"
    }

    @GET("v1/version/android")
    suspend fun version(): Response<GJAppVersionResponse>

    @POST(register)
    suspend fun register(@Body request: GJRegisterRequest): Response<GJSessionResponse>

    @POST(restrictedUserConversion)
    suspend fun convertRestrictedUser(@Body request: GJConvertRestrictedUserRequest): Response<GJSessionResponse>

    /**
     * Posts to the restricted registration path and yields GJRestrictedUserCreationResponse,
     * whereas convertRestrictedUser posts to the activation path and yields a session.
     */
    @POST("user/register/restricted")
    suspend fun getRestrictedUser(@Body request: GJGetRestrictedUserRequest): Response<GJRestrictedUserCreationResponse>

    /**
     * userInfo, updateUser and updateUserImage all target the same user path; the HTTP method and
     * the serialized body type are all that tell these three calls apart.
     */
    @GET("user")
    suspend fun userInfo(): Response<UserResponse>

    @POST("user")
    suspend fun updateUser(@Body request: GJUpdateUserRequest): Response<GJResponse>

    @POST("user")
    suspend fun updateUserImage(@Body request: GJUpdateUserImageRequest): Response<GJResponse>

    /**
     * Same path as claimData: POST with no body here, GET there.
     */
    @POST("user/claim")
    suspend fun claim(): Response<GJResponse>

    @GET("user/claim")
    suspend fun claimData(): Response<ClaimDataResponse>

    @POST("user/paypal_connect")
    suspend fun paypalConnect(@Body request: GJPayPalConnectRequest): Response<GJResponse>

    @POST("user/bank_account")
    suspend fun updateBankAccount(@Body request: GJUpdateBankAccountRequest): Response<GJResponse>

    @GET("user/payment_account_type")
    suspend fun paymentAccountType(): Response<UserAccountResponse>

    @POST("user/resend_email")
    suspend fun resendEmail(): Response<GJResponse>

    /**
     * Unlike the other body-less POST calls, this one is typed to return UserResponse rather than
     * GJResponse.
     */
    @POST("user/reset_payment_account_type")
    suspend fun resetPaymentAccountType(): Response<UserResponse>

    /**
     * Shares GJEmailRequest with updateEmail but goes to a different path.
     */
    @POST("user/reset")
    suspend fun reset(@Body request: GJEmailRequest): Response<GJResponse>

    @POST("push-notification/feedback")
    suspend fun notificationAcknowledgment(@Body request: GJNotificationAcknowledgmentRequest): Response<GJResponse>

    @POST("user/delete/request")
    suspend fun userDeleteRequest(): Response<GJResponse>

    @POST("user/delete/abort")
    suspend fun userDeleteAbort(): Response<GJResponse>

    @POST("user/token")
    suspend fun updateToken(@Body request: GJUpdateUserTokenRequest): Response<GJResponse>

    @GET("faqs")
    suspend fun getFAQs(): Response<GJFAQsResponse>

    @POST("user/analytic")
    suspend fun sendAnalytic(@Body request: GJUserAnalyticRequest): Response<GJResponse>

    /**
     * Non-suspend: the returned Call sends nothing until execute() (blocking, so not for the main
     * thread) or enqueue() is invoked, and a Call can run only once unless cloned.
     */
    @POST("user/update_email")
    fun updateEmail(@Body request: GJEmailRequest): Call<GJResponse>

    @POST("user/rating")
    fun rating(@Body request: GJRatingRequest): Call<GJResponse>

    @POST("user/flags")
    fun updateNewsletterFlag(@Body request: GJUpdateNewsletterFlagRequest): Call<GJResponse>

    @GET("tags")
    suspend fun couponPreferences(): Response<GJCouponPreferencesResponse>

    @GET("user/tags")
    suspend fun userCouponPreferences(): Response<GJUserCouponPreferencesResponse>

    @POST("user/tags")
    suspend fun updateUserCouponPreferences(@Body couponPreferences: List<@JvmSuppressWildcards Map<String, String>>): Response<GJCouponPreference>

    @GET("treasure/ip")
    suspend fun getIp(): Response<IPResponse>

    @POST("treasure/collect-shared-link")
    suspend fun collectSharedLink(@Body request: GJFingerPrintRequest):
            Response<SharedLinkResponse>

    @GET("influencer/stats")
    suspend fun influencerStats(): Response<GJInfluencerStatsResponse>

    @GET("banners")
    suspend fun banners(): Response<GJBannersResponse>
}
