/*
 * Runs the manager's suspending read and createOrUpdate as coroutines on the IO dispatcher and
 * passes their results to callbacks. Each call builds a new scope and returns the Job it launched.
 */
@file:JvmName("GJCollectionsManager_asyncCRUDKt")

package com.fenraria.common.models.persistence

import com.fenraria.common.models.common.GJModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun <T : GJModel> GJCollectionsManager.read(
    clazz: Class<in T>,
    query: GJCollectionsManager.Query? = null,
    filter: ((T) -> Boolean)? = null,
    onDone: (models: Sequence<T>) -> Unit
): Job = CoroutineScope(Dispatchers.IO).launch {
    val models = suspendableReadSequence(clazz, query, filter)
    // onDone runs on an IO worker thread, not on the caller's thread.
    onDone(models)
}

fun <T : GJModel> GJCollectionsManager.createOrUpdate(
    models: Map<String, T>,
    onDone: ((Boolean) -> Unit)? = null
): Job = CoroutineScope(Dispatchers.IO).launch {
    val result = suspendableCreateOrUpdate(models)
    onDone?.invoke(result)
}
