/*
 * Contract for setup with a Context that reports completion through an optional callback.
 */
package com.fenraria.common.utils.interfaces

import android.content.Context

interface GJAsyncPreparable {
    fun prepareWith(context: Context, onDone: (() -> Unit)?)
}
