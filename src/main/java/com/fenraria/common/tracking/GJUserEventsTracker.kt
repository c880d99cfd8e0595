/*
 * Sends user analytics events to the user service on background IO coroutines. Both setUp and
 * track build a GJUserAnalyticRequest from the properties and an event name, then return before
 * the request is sent. Errors are swallowed inside each coroutine. The logout use case reports
 * success without doing further work.
 */
package com.fenraria.common.tracking

import android.content.Context
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.useCase.GJSuspendableUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object GJUserEventsTracker: EventTracker {

    /**
     * Uses the fixed name LAST_BROUGHT_BACK_TO_FOREGROUND with the given properties.
     */
    override fun setUp(properties: GJMap) {CoroutineScope(Dispatchers.IO).launch {
        val service = GJEnvironment.userService
        // runCatching drops any exception from building or sending the request, so a failed send
        // never reaches the caller.
        runCatching {
            val analyticRequest = GJUserAnalyticRequest(properties,"LAST_BROUGHT_BACK_TO_FOREGROUND")
            service.sendAnalytic(analyticRequest)

        }
    } }

    override fun track(name: String, properties: GJMap?) {
        CoroutineScope(Dispatchers.IO).launch {
            val service = GJEnvironment.userService
            runCatching {
                val analyticRequest = GJUserAnalyticRequest(properties,name)
                service.sendAnalytic(analyticRequest)
            }
        }
    }

    /**
     * Each access builds a new use case whose isSuccessful is always true.
     */
    override val logoutUseCase: GJSuspendableUseCase
        get() = object : GJSuspendableUseCase() {

            override val isSuccessful: Boolean
                get() = true

            override suspend fun execute(context: Context?) {
                withContext(Dispatchers.Default) {

                }
            }
        }

    override fun putCustomValue(key: String, value: String) {
    }

}
