/*
 * Uploads the Firebase instance token to the backend for a valid current user, inside
 * withContext(preferredDispatcher). Each check in turn (context, user, token fetch, API call)
 * either ends the block early with an error log or lets the flow continue. Only a full pass sets
 * the success flag. GJFirebaseTokenService.doWork runs execute to completion and reads
 * isSuccessful to report success or ask WorkManager for a retry.
 */
package com.fenraria.common.services

import android.content.Context
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.network.requests.GJUpdateUserTokenRequest
import com.fenraria.common.tracking.GJEventsManager
import com.fenraria.common.useCase.GJSuspendableUseCase
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Send the PushNotification token to the backend
 */
//If the user is logged in, then I send the token to the backend!
class GJPushNotificationTokenUseCase : GJSuspendableUseCase() {
    /**
     * Starts false and is set to true only at the end of a full pass. Nothing resets it, so each
     * upload attempt needs a new instance, as doWork creates.
     */
    private var mIsSuccessful: Boolean = false

    override val isSuccessful: Boolean get() = mIsSuccessful

    override suspend fun execute(context: Context?) {
        withContext(preferredDispatcher) {
            log("Going to send this token to backend. START.")
            context ?: run {
                error("GJPushNotificationTokenUseCase requires a valid Context END")
                return@withContext
            }

            val user:GJUserCredentials? = GJUserCredentials.current
            when{
                // No user, or one that isn't valid, ends the block before any token is fetched.
                user == null || !user.isValid -> {
                    //There is no valid current user, hence no reason to send the Firebase token
                    error("The current user, then there is no need to send the Firebase Token. END")
                    return@withContext
                }

                else -> {
                    //do nothing, and proceed
                }
            }

            //Alright, I have a valid user!

            val instanceIdTask = FirebaseInstanceId
                .getInstance()
                .instanceId
            // Any Throwable from the token task ends the block and leaves the flag false.
            val instanceId = try {
                instanceIdTask.await()

            } catch (e: Throwable) {
                error("FirebaseInstanceId is failing. No token. .END")
                return@withContext
            }
            instanceId ?: run {
                error("FirebaseInstanceId is NULL. No token. .END")
                return@withContext
            }
            // Tracks only the first three characters of the token under the event name
            // GJFirebaseTokenService; for example, "abcdef" becomes "abc".
            GJEventsManager.track(GJFirebaseTokenService::class.simpleName ?: "",
                GJMap.withKeyValue("firebase_token", instanceId.token.take(3)))

            log("Going to send this token to backend.")
            val service = GJEnvironment.userService
            // A thrown error becomes null, so it fails the check below in the same way as an
            // unsuccessful response.
            val result = try {
                service.updateToken(
                    instanceId.token
                        .let {

                            GJUpdateUserTokenRequest(
                                it
                            )
                        }
                )
            } catch (t: Throwable) {
                null
            }

            if (result?.isSuccessful != true) {
                error("API call not successful. END")
                return@withContext
            }

            success("The Firebase token is sent. END.")
            mIsSuccessful = true
        }
    }
}

/**
 * File-private log helpers, tagged with the use case's class name, at debug, error and info
 * levels.
 */
private fun GJPushNotificationTokenUseCase.log(string: String) {
    Log.d(GJPushNotificationTokenUseCase::class.simpleName, "${GJPushNotificationTokenUseCase::class.simpleName}> $string")
}
private fun GJPushNotificationTokenUseCase.error(string: String) {
    Log.e(GJPushNotificationTokenUseCase::class.simpleName, "${GJPushNotificationTokenUseCase::class.simpleName}> $string")
}
private fun GJPushNotificationTokenUseCase.success(string: String) {
    Log.i(GJPushNotificationTokenUseCase::class.simpleName, "${GJPushNotificationTokenUseCase::class.simpleName}> $string")
}
