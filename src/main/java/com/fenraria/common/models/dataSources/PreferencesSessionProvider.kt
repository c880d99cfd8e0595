/*
 * Keeps the session id and refresh token in the user-info preferences. prepareWith must run before
 * sessionId or liveData is used, because it creates the preference-backed LiveData that sessionId
 * reads and the mediator that turns the stored string into a SessionId for observers. Setting
 * sessionId logs the old and new sha1 values and writes only to preferences.
 */
package com.fenraria.common.models.dataSources

import android.content.Context
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

import com.fenraria.common.models.SessionId
import com.fenraria.common.tracking.GJEventsManager
import com.fenraria.common.utils.GJSharedSettings

internal class PreferencesSessionProvider : SessionProvider {
    private lateinit var sessionLiveData: GJSessionIdLiveData

    override var sessionId: SessionId?
        get() = sessionLiveData.sessionId
        set(value) {
            // Only sha1 digests are logged, with "NULL" or an empty string shown for a missing old
            // or new id.
            val lastValue = sessionLiveData.sessionId?.sha1 ?: "NULL"
            Log.d("PreferencesSessionProvider", "> changed session id: $lastValue -> ${value?.sha1 ?: ""}")
            // A null value removes the stored key, and apply persists asynchronously.
            GJSharedSettings.userInfoSharedPreferences.edit()
                .putString(kSessionId, value?.value)
                .apply()
        }

    override var refreshToken: String?
        get() = GJSharedSettings.userInfoSharedPreferences.getString(kRefreshToken, null)
        set(value) {
            GJSharedSettings.userInfoSharedPreferences.edit()
                .putString(kRefreshToken, value)
                .apply()
        }

    override lateinit var liveData: LiveData<SessionId?>

    override fun prepareWith(context: Context) {
        sessionLiveData = GJSessionIdLiveData(GJSharedSettings.userInfoSharedPreferences)
        // MediatorLiveData observes its source only while it has active observers, so each stored
        // string is mapped through SessionId.from and posted only then.
        liveData = MediatorLiveData<SessionId?>().also { mediatorLiveData ->
            mediatorLiveData.addSource(sessionLiveData) { stringValue ->
                mediatorLiveData.postValue(SessionId.from(stringValue))
            }
        }
    }

    override fun trackSessionIdOnCrashlytics() {
        // Only the obscured value is sent to the events manager, and nothing is sent when there is
        // no session id or no obscured value.
        sessionId?.obscuredValue?.let {
            GJEventsManager.putCustomValue(key = kObscuredSessionId, value = it)
        }
    }

    companion object {
        const val kSessionId = "SessionId"
        const val kRefreshToken = "RefreshToken"
        private const val kObscuredSessionId = "obscured_session_id"
    }
}
