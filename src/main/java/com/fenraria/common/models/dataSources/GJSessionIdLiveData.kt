/*
 * Exposes the stored "SessionId" preference string, defaulting to "NULL", as LiveData, and parses
 * it into a SessionId whenever sessionId is read.
 */
package com.fenraria.common.models.dataSources

import android.content.SharedPreferences

import com.fenraria.common.models.SessionId
import com.fenraria.common.models.toSessionIdOrNull
import com.fenraria.common.utils.liveData.GJSharedPreferenceStringMutableLiveData

internal class GJSessionIdLiveData(userInfoSharedPreferences: SharedPreferences) :
    GJSharedPreferenceStringMutableLiveData(userInfoSharedPreferences, "SessionId", "NULL") {
    init {
        // An empty permanent observer keeps this LiveData active for its whole lifetime.
        observeForever { }
    }

    val sessionId: SessionId?
        get() = this.value?.toSessionIdOrNull
}
