package com.fenraria.common

import com.fenraria.common.useCase.restrictedUsersHandling.GJCreateRestrictedUserUseCase
import com.fenraria.greenjinncoupons.AppHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/** Runs [block] on the app's background threads while the main looper runs, and hands back its result. */
fun <T> onAppThreads(what: String, block: suspend () -> T): T {
    val work = CoroutineScope(Dispatchers.Default).async { block() }
    AppHost.waitFor(what) { work.isCompleted }
    return runBlocking { work.await() }
}

/** Starts the app's process and creates a restricted user as home does; returns its session id. */
fun startAsRestrictedUser(): String {
    AppHost.startProcess()
    onAppThreads("the restricted user") { GJCreateRestrictedUserUseCase().execute(RuntimeEnvironment.getApplication()) }
    return GJEnvironment.sessionProvider.sessionId!!.value
}
