package com.fenraria.common.utils

import kotlinx.coroutines.delay

/**
 * Calls the suspending [block] up to [times] times, catching any [Throwable] it throws.
 * After each of the first `times - 1` calls, [shouldRetryBlock] gets the result (or null on failure)
 * and the attempt number; unless it returns `false`, the call is retried after a delay that grows by
 * [factor] up to [maxDelayInMilliseconds]. Returns the last result, or null if that call failed.
 */
suspend inline fun <T> retryCatching(
    times: Int = Int.MAX_VALUE,
    initialDelayInMilliseconds: Long = 100,
    maxDelayInMilliseconds: Long = 1000,
    factor: Double = 2.0,
    block: suspend () -> T,
    noinline shouldRetryBlock: (suspend (T?, Int) -> Boolean)? = null
): T? {
    require(times >= 1) { "retryCatching() has to be called with a times value which is greater or equals than 1." }

    var currentDelay = initialDelayInMilliseconds
    repeat(times - 1) { attempt ->
        val result = kotlin.runCatching { block() }.getOrNull()
        if (shouldRetryBlock?.invoke(result, attempt + 1) != false) {
            delay(currentDelay)
            // With the defaults, the delays run 100, 200, 400, 800, then 1000 ms from then on.
            currentDelay = (currentDelay * factor).toLong().coerceAtMost(maxDelayInMilliseconds)
        } else {
            return result
        }
    }

    return kotlin.runCatching { block() }.getOrNull()
}
