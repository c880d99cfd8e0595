/*
 * Logs the user out of Facebook on the main dispatcher and records whether the call completed
 * without throwing.
 */
package com.fenraria.common.useCase

import android.content.Context
import com.facebook.login.LoginManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class GJLogOutFromFacebookUseCase : GJSuspendableUseCase() {
    /**
     * Stays false until logOut returns normally; a thrown exception is printed and swallowed, so
     * this stays false.
     */
    private var mIsSuccessful: Boolean = false
    override val isSuccessful: Boolean
        get() = mIsSuccessful

    override val preferredDispatcher: CoroutineDispatcher
        get() = Dispatchers.Main


    override suspend fun execute(context: Context?) {
        withContext(preferredDispatcher) {
            runCatching {
                LoginManager.getInstance().logOut()
            }.onFailure { exception ->
                exception.printStackTrace()
            }.onSuccess {
                mIsSuccessful = true
            }
        }
    }
}
