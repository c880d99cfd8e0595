/*
 * Declares logging entry points that take a model class, the calling class and a message or a
 * lazily built message, each returning a nullable GJLogger; every body shown returns null without
 * reading its arguments.
 */
package com.fenraria.common.utils

import com.fenraria.common.models.common.GJModel

object GJLogger {

    fun logOperationOn(
        clazz: Class<out GJModel>,
        by: Class<*>,
        message: String
    ): GJLogger? {
        return null
    }

    /**
     * The message block is never invoked here, so any cost of building its text is not paid.
     */
    fun logOperationOnWithBlock(
        clazz: Class<out GJModel>,
        by: Class<*>,
        messageBlock: () -> String
    ): GJLogger? {
        return null
    }

    fun errorInOperationOn(
        clazz: Class<out GJModel>,
        by: Class<*>,
        message: String
    ): GJLogger? {
        return null
    }

    fun successInOperationOn(
        clazz: Class<out GJModel>,
        by: Class<*>,
        message: String
    ): GJLogger? {
        return null
    }

    fun warningInOperationOn(
        clazz: Class<out GJModel>,
        by: Class<*>,
        message: String
    ): GJLogger? {
        return null
    }
}
