/*
 * Converts a millisecond Long to whole seconds, truncating: 1999 gives 1.
 */
package com.fenraria.common.services

import java.util.concurrent.TimeUnit

private fun Long.getAsMillisecondsToSeconds(): Long {
    return TimeUnit.SECONDS.convert(this, TimeUnit.MILLISECONDS)
}
