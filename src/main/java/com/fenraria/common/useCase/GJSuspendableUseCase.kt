/*
 * Defines a coroutine use case whose suspend execute records its result in isSuccessful. The
 * onSuccess and onFailure helpers read that flag after execute has run. The chainable variants
 * return the same instance, so chainableExecute(ctx).onSuccess { }.onFailure { } runs the action
 * that matches the result. executeAsync adapts this to the callback-based parent by launching
 * execute on preferredDispatcher.
 */
package com.fenraria.common.useCase

import android.content.Context
import android.util.Log
import com.fenraria.common.utils.getSimpleNameObjectString
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.system.measureNanoTime

abstract class GJSuspendableUseCase: GJUseCase() {

    // Override this variable to set a specific default if required.
    open val preferredDispatcher: CoroutineDispatcher
                get() = Dispatchers.Default

    abstract suspend fun execute(context: Context? = null)

    abstract val isSuccessful: Boolean

    suspend fun chainableExecute(context: Context? = null): GJSuspendableUseCase {
        execute(context)
        return this
    }

    suspend fun chainableMeasureNanoTimeExecute(context: Context? = null): GJSuspendableUseCase {
        measureNanoTimeExecute(context)
        return this
    }

    suspend fun measureNanoTimeExecute(context: Context? = null): Long {

        val time1 = measureNanoTime {
            execute(context)
        }

        Log.d("GJSuspendableUseCase", "${GJSuspendableUseCase::class.java.getSimpleNameObjectString()}.execute() COMPLETED in ${time1}ns")

        return time1
    }

    /**
     * Reads isSuccessful when called, so the result is only meaningful once execute has completed,
     * and passes this instance to the action.
     */
    fun onFailureWithUseCaseInstance(action: (useCaseInstance: GJSuspendableUseCase) -> Unit): GJSuspendableUseCase {
        if (!isSuccessful) {
            action(this)
        }
        return this
    }

    fun onFailure(action: () -> Unit): GJSuspendableUseCase {
        if (!isSuccessful) {
            action()
        }
        return this
    }

    fun onSuccess(action: () -> Unit): GJSuspendableUseCase {
        if (isSuccessful) {
            action()
        }
        return this
    }

    /**
     * Each call creates a new scope. onDone runs on that scope's dispatcher after execute returns,
     * and is skipped if execute throws.
     */
    final override fun executeAsync(context: Context?, onDone: ((result: Boolean) -> Unit)?) {
        CoroutineScope(preferredDispatcher).launch {
            this@GJSuspendableUseCase.execute(context)
            onDone?.invoke(this@GJSuspendableUseCase.isSuccessful)
        }
    }
}
