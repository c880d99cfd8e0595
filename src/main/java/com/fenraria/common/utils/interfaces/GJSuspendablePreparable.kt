/*
 * Contract for setup with a Context that runs as a suspend function.
 */
package com.fenraria.common.utils.interfaces

import android.content.Context

interface GJSuspendablePreparable {
    suspend fun prepareWith(context: Context)
}
