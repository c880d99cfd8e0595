/*
 * Base for builders that produce an Intent after a Context has been set through the fluent with
 * call.
 */
package com.fenraria.common.activities

import android.content.Context
import android.content.Intent

abstract class GJBaseIntentBuilder {


    var context: Context? = null

    fun with(context: Context?): GJBaseIntentBuilder {
        this.context = context
        return this
    }

    abstract fun build(): Intent?

    companion object {
        // A mutable companion value shared by all builders. It combines new-task and clear-task
        // flags.
        var noHistoryFlags = Intent.FLAG_ACTIVITY_NEW_TASK.or(Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }


}
