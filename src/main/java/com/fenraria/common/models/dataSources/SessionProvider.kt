/*
 * Declares a preparable store for the session id and refresh token, with LiveData that observers
 * use to follow session-id changes.
 */
package com.fenraria.common.models.dataSources

import androidx.lifecycle.LiveData

import com.fenraria.common.models.SessionId
import com.fenraria.common.utils.interfaces.GJPreparable

interface SessionProvider : GJPreparable {
    var sessionId: SessionId?
    var refreshToken: String?

    fun trackSessionIdOnCrashlytics()

    val liveData: LiveData<SessionId?>
}
