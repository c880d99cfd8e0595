/*
 * Nullable-string shortcut delegating to Email.from, so invalid input gives null.
 */
@file:JvmName("EmailKt")

package com.fenraria.common.models.common

val String?.toEmailOrNull: Email?
    get() {
        return Email.from(this)
    }
