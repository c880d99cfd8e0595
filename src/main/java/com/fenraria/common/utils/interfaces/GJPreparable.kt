/*
 * Contract for synchronous setup that needs an Android Context.
 */
package com.fenraria.common.utils.interfaces

import android.content.Context

interface GJPreparable {
    fun prepareWith(context: Context)
}
