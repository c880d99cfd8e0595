/*
 * Retries a request once with a renewed session id when it comes back with 401, renewing through a
 * refresh-token login request sent down the same chain. URLs in performedAsTheyAreRequestsUrls
 * skip all of this; other requests get the provider's current session id stamped on them. On a
 * 401, renewal runs inside a block synchronized on GJNetwork, so concurrent callers reuse an id
 * that another thread has already stored. A missing refresh token or a failed renewal starts a
 * logout through logoutUser, guarded by the shared isCurrentlyLoggingOut flag.
 */
package com.fenraria.common.network.interceptors

import android.content.Context
import android.content.Intent
import com.fenraria.common.DynamicFeatures
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.SessionId
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.network.GJEndPoints
import com.fenraria.common.network.GJNetwork
import com.fenraria.common.network.extensions.refreshLoginRequest
import com.fenraria.common.network.extensions.withReplacedSessionId
import com.fenraria.common.network.responses.GJCloneableSessionResponse
import com.fenraria.common.tracking.GJEventsManager
import com.fenraria.common.useCase.GJLogoutUseCase
import java.util.UUID
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class GJSessionAwareInterceptor(context: Context?) : Interceptor {

    companion object {
        const val kAvoidInterceptor = "kAvoidInterceptor"
        const val kAvoidInterceptorFullHeader = "$kAvoidInterceptor: $kAvoidInterceptor"
    }

    /**
     * Only the application context is kept; when the constructor gets null this is null too, and
     * logoutUser's coroutine then does nothing.
     */
    private val logOutContext = context?.applicationContext

    override fun intercept(chain: Interceptor.Chain): Response {
        // The UUID created here is passed to every later log call of the same interception to link
        // its messages.
        val executionUUID = log(string = "Intercepting a call with url ${chain.request().url}. START")

        val requestUrl = chain.request().url

        // Requests in this set are matched by URL equality and go out untouched, with no session
        // id replacement and no 401 handling.
        if (GJEndPoints.performedAsTheyAreRequestsUrls.contains(requestUrl)) {
            log(executionUUID, "This url request belongs to the set of urls that are called without any interception. END.")
            return chain.proceed(chain.request())
        }

        interceptSessionAwareRequests(executionUUID, chain)?.let { response -> return response }

        return chain.proceed(chain.request())
    }

    private fun interceptSessionAwareRequests(executionUUID: UUID, chain: Interceptor.Chain): Response? {
        // This snapshot is compared inside the lock to tell whether another thread renewed the id
        // meanwhile.
        var sessionId = GJEnvironment.sessionProvider.sessionId

        log(executionUUID, "Performing the call as is to understand which response code will be returned $sessionId")
        val originalRequest = chain.request()
        val requestForChangedSessionId = originalRequest.withReplacedSessionId(sessionId)
        val initialResponse = chain.proceed(requestForChangedSessionId)
        // Any code other than 401, including other errors, is returned as is without a retry.
        if (initialResponse.code != 401) {
            log(executionUUID, "SessionID is valid. END.")
            return initialResponse
        }

        // A substring match on the logout URL: a 401 from logout is returned without renewal or
        // retry.
        if (requestForChangedSessionId.url.toString().contains(GJEndPoints.logoutUrl.toString())) {
            log(executionUUID, "No need to handle any kind of error when performing ${GJEndPoints.logoutUrl}")
            return initialResponse
        }
        log(executionUUID, "The request $originalRequest has to be repeated, because it has received 401 as responseCode.")
        // The 401 body is closed before the chain is used again; initialResponse is reused at the
        // end only for its status and headers.
        initialResponse.close()
        // Example: two requests get 401 with id A; the first takes the lock and renews to B; the
        // second then finds B != A and retries with B without another refresh.
        synchronized(GJNetwork) {
            val renewedSessionId = if (sessionId != GJEnvironment.sessionProvider.sessionId) {
                // By doing this we avoid a call to renewSessionIdSync when it is no longer needed.
                log(executionUUID, "renewSessionIdSync() call AVOIDED, because another call has already changed the session id.")
                GJEnvironment.sessionProvider.sessionId
            } else {
                // A null snapshot skips renewal, so sessionId stays null and the 401 path below is
                // taken.
                sessionId?.let { renewSessionIdSync(executionUUID, chain) }
            }
            sessionId = renewedSessionId
        }
        // The retry happens once, and its response is returned whatever its code.
        if (sessionId != null) {
            log(executionUUID, "Got a new sessionId. Performing the original request $originalRequest with the new sessionId.")
            originalRequest.withReplacedSessionId(sessionId).let {
                val response = chain.proceed(it)
                return response
            }
        }
        log(executionUUID, "The renewed session id still null. Returning the response with 401 as response code.")
        log(executionUUID, "END.")

        // The result keeps the first response's 401 status and headers but gets an empty body of
        // the same content type, because the original body was closed.
        return initialResponse.newBuilder().body("".toResponseBody(initialResponse.body?.contentType())).build()
    }

    /**
     * Returns the new session id, or null when there is no refresh token, when handleLoginResponse
     * rejects the refresh URL, or when the refresh fails.
     */
    private fun renewSessionIdSync(executionUUID: UUID, chain: Interceptor.Chain): SessionId? {
        val currentRefreshToken = GJEnvironment.sessionProvider.refreshToken
        // Without a refresh token the user is logged out, and the null makes the caller return the
        // 401.
        if (currentRefreshToken == null) {
            log(executionUUID, "No refresh token is available. Returning the response with 400 as response code.")
            log(executionUUID, "END.")

            logoutUser(executionUUID)
            return null
        }
        val refreshSessionIdRequest = refreshLoginRequest(currentRefreshToken)

        // Sync request
        val loginRenewalResponse = chain.proceed(refreshSessionIdRequest)

        // Sync handling
        val loginResponse = handleLoginResponse(executionUUID, refreshSessionIdRequest, loginRenewalResponse)
        // This can be null even after a successful refresh, if the response carries no session.
        val renewedSessionId = loginResponse?.session?.id
        log(executionUUID, "Got the renewed sessionId ($renewedSessionId).")
        renewedSessionId.trackSessionIdRenew()
        // The response is closed only after handleLoginResponse has read it, and this also covers
        // the path where that method returned early.
        loginRenewalResponse?.close()
        return renewedSessionId
    }

    private fun handleLoginResponse(executionUUID: UUID, refreshSessionIdRequest: Request, loginRenewalResponse: Response?): GJCloneableSessionResponse? {
        // A refresh URL missing from loginRequestsUrls yields null without logging out.
        if (!GJEndPoints.loginRequestsUrls.contains(refreshSessionIdRequest.url)) {
            log(executionUUID, "Handling a login that doesn't belongs to loginRequestUrls provided by GJEndPoints")
            return null
        }
        // A null response and a non-2xx response both count as failure.
        if (loginRenewalResponse?.isSuccessful == true) {
            val fullResponse = GJCloneableSessionResponse.from(loginRenewalResponse)
            // Both values are stored while the caller still holds the GJNetwork lock, so threads
            // waiting on it see the new id.
            GJEnvironment.sessionProvider.let {
                it.sessionId = fullResponse.session?.id
                it.refreshToken = fullResponse.session?.refreshToken
            }

            // User handling runs later on the main thread, after this method has returned, and
            // clears isCurrentlyLoggingOut, so logoutUser can run again.
            MainScope().launch {
                // Handling the logged user
                GJEnvironment.userInfoDataSource.handle(fullResponse)
                isCurrentlyLoggingOut = false
                log(executionUUID, "Logout operation has finished")
            }
            return fullResponse
        }

        // string() consumes the body; renewSessionIdSync closes the response afterwards.
        log(executionUUID, "Fatal error: Execute the GJLogoutUseCase! + ${loginRenewalResponse?.body?.string()}")

        logoutUser(executionUUID)
        return null
    }

    /**
     * Runs at most once until isCurrentlyLoggingOut is cleared; the flag is set at once, while
     * logout and navigation run later on the main thread.
     */
    private fun logoutUser(executionUUID: UUID = UUID.randomUUID()) {
        if (isCurrentlyLoggingOut) {
            log(executionUUID, "The handling failed because we are logging out.")
            return
        }
        isCurrentlyLoggingOut = true
        log(executionUUID, "Forcing UX to to restart from Main Activity as logout has begun...")
        MainScope().launch {
            logOutContext?.let {
                GJLogoutUseCase(false).execute(it)

                val mainActivityIntentIfAvailable = DynamicFeatures.InstalledAndInstantApp.ActivitiesWithInputValues.MainActivity().newIntentIfAvailable(it)
                mainActivityIntentIfAvailable?.run {
                    // NEW_TASK is required to start an activity from the application context, and
                    // together with CLEAR_TASK it replaces the existing task, so the back stack
                    // from before logout is gone.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    it.startActivity(this)
                }
            }
        }
    }

    /**
     * Returns the UUID it is given, or a new random one, so the first call of an interception
     * creates the id that later calls reuse.
     */
    internal fun log(executionUUID: UUID = UUID.randomUUID(), string: String): UUID {
        return executionUUID
    }

    /**
     * Reports the obscuredValue rather than the id itself, and only when both are non-null.
     */
    private fun SessionId?.trackSessionIdRenew() {
        this?.obscuredValue?.let {
            GJEventsManager.track("Renewed Session Id", GJMap.withKeyValue("renewed_session_id", it))
        }
    }

    /**
     * Shared by all calls on this instance; logoutUser sets it, and the main-thread block after a
     * successful renewal clears it.
     */
    internal var isCurrentlyLoggingOut: Boolean = false

}
