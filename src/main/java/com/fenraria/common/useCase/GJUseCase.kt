/*
 * Base contract for use cases run asynchronously with an optional result callback.
 */
package com.fenraria.common.useCase

import android.content.Context

abstract class GJUseCase {
    abstract fun executeAsync(context: Context? = null, onDone: ((result: Boolean) -> Unit)? = null)
}
