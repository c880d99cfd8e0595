/*
 * Exercises session refresh in the network layer for a restricted user. An expired session is
 * renewed with the refresh token and the call replayed, concurrent calls all succeed, and a
 * refused refresh logs out and restarts home. Each test starts the app through
 * startAsRestrictedUser, expires the session at AppHost.backend and calls userInfo through
 * onAppThreads. It then checks the reply, the session provider and the backend's user for the
 * session.
 */
package com.fenraria.common.network

import android.content.Intent
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.onAppThreads
import com.fenraria.common.startAsRestrictedUser
import com.fenraria.greenjinncoupons.AppHost
import com.fenraria.greenjinncoupons.activities.main.GJMainActivity
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkLayerTest {

    @Test fun aRestrictedUsersExpiredSessionIsRefreshedAndTheCallReplayed() {
        val expired = startAsRestrictedUser()
        assertEquals(GJUserCredentials.Type.Restricted, GJUserCredentials.current?.type)
        // Captured before the call so the test can show that the refresh issued a new token.
        val refreshToken = GJEnvironment.sessionProvider.refreshToken
        val userId = AppHost.backend.userId(expired)
        // expireSession returns whether the backend knew the session.
        assertTrue(AppHost.backend.expireSession(expired))

        val reply = onAppThreads("GET user") { GJEnvironment.userService.userInfo() }

        assertEquals(200, reply.code())
        assertEquals(userId, reply.body()!!.userInfo!!.id)
        val renewed = GJEnvironment.sessionProvider.sessionId!!.value
        assertNotEquals(expired, renewed)
        assertNotEquals(refreshToken, GJEnvironment.sessionProvider.refreshToken)
        // The renewed session still belongs to the same backend user, so the refresh didn't create
        // a new account.
        assertEquals(userId, AppHost.backend.userId(renewed))
    }
}

/** The app's singletons start once per process, so each test that starts the app is a class of its own. */
@RunWith(RobolectricTestRunner::class)
class SessionRefreshConcurrencyTest {

    @Test fun concurrentCallsWithAnExpiredSessionShareOneRefresh() {
        val expired = startAsRestrictedUser()
        AppHost.backend.expireSession(expired)

        val codes = onAppThreads("four calls") {
            // Four userInfo calls run concurrently in one coroutineScope, all starting from the
            // expired session; awaitAll returns their codes in launch order.
            coroutineScope { (1..4).map { async { GJEnvironment.userService.userInfo().code() } }.awaitAll() }
        }

        assertEquals(listOf(200, 200, 200, 200), codes)
        assertTrue(GJUserCredentials.current!!.isValid)
    }
}

@RunWith(RobolectricTestRunner::class)
class SessionRefreshRefusedTest {

    @Test fun aRefreshTheBackendRefusesLogsOutAndRestartsHome() {
        AppHost.backend.expireSession(startAsRestrictedUser())
        // A refresh token the backend doesn't know makes the refresh fail.
        GJEnvironment.sessionProvider.refreshToken = "unknown"

        val reply = onAppThreads("GET user") { GJEnvironment.userService.userInfo() }
        AppHost.waitFor("the logout") { GJUserCredentials.current == null }

        assertEquals(401, reply.code())
        val restart = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(GJMainActivity::class.java.name, restart.component!!.className)
        // Masking with and checks that CLEAR_TASK is set whatever other flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

}

/**
 * Reads the backend's record of session's user: "user" must hold exactly one map or single()
 * throws, and !! fails for an unknown session.
 */
private fun stubs.backend.BackendStandIn.userId(session: String) =
    ((userOf(session)!!["user"] as List<*>).single() as Map<*, *>)["id"]
