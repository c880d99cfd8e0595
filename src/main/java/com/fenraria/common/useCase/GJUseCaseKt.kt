package com.fenraria.common.useCase

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Executes **asynchronously** all the given use cases. Their actual order of execution is not certain.
 *
 * @param context Optional Android Context (provide Application context to avoid memory leaks)
 * @param dispatcher Coroutines dispatcher to use for this batch execution
 * @param onSingleExecution Callback executed when a single use case have been executed. If provided, this callback needs to execute
 * the callBack to make the process continue. If not provided, the process will be considered as 'complete' after the execution of
 * each use case.
 * @param onAllExecuted Callback executed when all use cases have been executed. Parameter is true if all use cases have executed successfully.
 */
fun <E : GJSuspendableUseCase> Collection<E>.executeAllAsync(
    context: Context? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    /**
     * @param executedUseCase the use case just executed
     * @param resultCallBlock the block to execute when ready to proceed to the next case (to be used when onSingleExecution is provided)
     */
    onSingleExecution: ((executedUseCase: E, resultCallBlock: () -> Unit) -> Unit)? = null,
    onAllExecuted: ((allExecutedSuccessfully: Boolean) -> Unit)? = null,
) {
    val useCasesToExecute = this.toMutableSet()
    var overallSuccess = true
    val mutex = Mutex()

    fun executeUseCase(useCase: E) {
        // Each use case runs in its own new scope, so this function returns before any of them
        // finish.
        CoroutineScope(dispatcher).launch {
            useCase.execute(context)
            // Use cases on the dispatcher may finish in parallel, so the shared set and the
            // success flag are only updated under the mutex.
            val allRemoved = mutex.withLock {
                useCasesToExecute.remove(useCase)
                overallSuccess = overallSuccess && useCase.isSuccessful
                useCasesToExecute.isEmpty()
            }
            fun onAllExecutedCallBlock() {
                if (onAllExecuted == null) return
                // Only the completion that emptied the set reports. With an empty
                // collection nothing is launched, so onAllExecuted is never invoked.
                if (!allRemoved) return
                onAllExecuted.invoke(overallSuccess)
            }
            // When onSingleExecution is given, completion waits for it to call the block. If it
            // never does, onAllExecuted is not invoked for this use case.
            onSingleExecution?.invoke(useCase,::onAllExecutedCallBlock) ?: onAllExecutedCallBlock()
        }
    }

    this.forEach {
        executeUseCase(it)
    }
}

/**
 * Executes all the given use cases. Their actual order of execution is not certain.
 *
 * @param context Optional Android Context (provide Application context to avoid memory leaks)
 * @param dispatcher Coroutines dispatcher to use for this batch execution
 * @param onSingleExecution Callback executed when a single use case have been executed. If provided, this callback needs to execute
 * the callBack to make the process continue. If not provided, the process will be considered as 'complete' after the execution of
 * each use case.
 * @param onAllExecuted Callback executed when all use cases have been executed. Parameter is true if all use cases have executed successfully.
 */
fun <E : GJUseCase> Collection<E>.executeAllUseCasesAsync(
    context: Context? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    /**
     * @param executedUseCase the use case just executed
     * @param resultCallBlock the block to execute when ready to proceed to the next case (to be used when onSingleExecution is provided)
     */
    onSingleExecution: ((executedUseCase: E, resultCallBlock: () -> Unit) -> Unit)? = null,
    onAllExecuted: ((allExecutedSuccessfully: Boolean) -> Unit)? = null,
) {
    val useCasesToExecute = this.toMutableSet()
    var overallSuccess = true
    val mutex = Mutex()

    this.forEach { useCase ->
        fun retrieveSuccess(success: Boolean) {
            // The result callback switches into a coroutine because withLock suspends.
            CoroutineScope(dispatcher).launch {
                val isLast = mutex.withLock {
                    useCasesToExecute.remove(useCase)
                    overallSuccess = overallSuccess && success
                    useCasesToExecute.isEmpty()
                }
                val onAllExecutedCallBlock = fun () {
                    if (!isLast) {
                        // Every completion except the last reaches this branch, so this log
                        // appears even in a normal run.
                        Log.e("GJUseCase","Still GJUseCase to execute...")
                    } else {
                        onAllExecuted?.invoke(overallSuccess)
                    }
                }

                if (onSingleExecution != null) {
                    onSingleExecution.invoke(useCase,onAllExecutedCallBlock)
                } else {
                    onAllExecutedCallBlock()
                }
            }
        }

        useCase.executeAsync(
            context,
            ::retrieveSuccess
        )
    }
}

/**
 * Executes all the given use cases one after the other; every use case is executed even after a failure.
 *
 * @return true if all use cases have executed successfully.
 */
suspend fun <E : GJSuspendableUseCase> Collection<E>.executeAllUseCasesSync(context: Context? = null): Boolean {
    var overallSuccess = true
    this.forEach {
        // The call comes first so that a failure cannot short-circuit the `&&` and skip the
        // remaining use cases.
        overallSuccess = it.chainableExecute(context).isSuccessful && overallSuccess
    }
    return overallSuccess
}
