/*
 * Retrofit calls that start or end a session: password login, Facebook and Apple sign-in,
 * requesting and consuming a magic link, and logout. The paths come from companion constants,
 * which also hold request and response key names such as device_token and refresh_token.
 */
package com.fenraria.common.network.services

import com.fenraria.common.network.requests.GJFacebookRequest
import com.fenraria.common.network.requests.GJLoginRequest
import com.fenraria.common.network.requests.GJRequestMagicLinkRequest
import com.fenraria.common.network.responses.GJAppleConnectRequest
import com.fenraria.common.network.responses.GJResponse
import com.fenraria.common.network.responses.GJSessionResponse
import com.fenraria.greenjinncoupons.network.responses.GJConsumeMagicLinkResponse
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface SessionService {
    @POST(v3LoginUrlComponent)
    suspend fun login(@Body request: GJLoginRequest): Response<GJSessionResponse>

    @POST(fbConnectUrlComponent)
    suspend fun fbConnect(@Body request: GJFacebookRequest): Response<GJSessionResponse>

    @POST(AppleConnectUrlComponent)
    suspend fun appleConnect(@Body request: GJAppleConnectRequest): Response<GJSessionResponse>

    @POST(requestMagicLink)
    suspend fun requestMagicLink(@Body request: GJRequestMagicLinkRequest): Response<GJResponse>

    /**
     * The hash travels as a query parameter on a GET. Both magic-link paths start with a slash, so
     * unlike the others they resolve from the host root.
     */
    @GET(consumeMagicLink)
    suspend fun consumeMagicLink(@Query("hash") hash: String): Response<GJConsumeMagicLinkResponse>

    /**
     * Unlike the other calls, this one does not suspend and returns a Call. Nothing is sent until
     * the caller executes or enqueues it.
     */
    @POST(logoutUrlComponent)
    fun logout(): Call<GJResponse>

    companion object {
        // Key names for fields in session requests and replies. For example, kUserName holds
        // "email".
        const val kDeviceToken = "device_token"
        const val kUserName = "email"
        const val kPassword = "password"
        const val kPolicy = "policy"
        const val kAndroidId = "android-id"

        // These paths have no leading slash, so they resolve against the base URL's path.
        const val refreshLoginUrlComponent = "user/refresh_login"
        const val v3LoginUrlComponent = "v3/user/login"
        const val fbConnectUrlComponent = "user/fb_connect"
        const val logoutUrlComponent = "user/logout"
        const val AppleConnectUrlComponent = "user/apple_sign_in_connect"

        const val kUser = "user"
        const val kRefreshToken = "refresh_token"
        const val kToken = "token"

        const val requestMagicLink = "/user/auth/magic-link/send"
        const val consumeMagicLink = "/user/auth/magic-link/consume"
    }
}
