/*
 * Wraps a string that passes isEmail; only from can create one, and it returns null for null or
 * failing input.
 */
package com.fenraria.common.models.common

import com.fenraria.common.utils.isEmail

class Email private constructor(private val string: String) {
    override fun toString(): String {
        return string
    }

    companion object {
        fun from(value: String?): Email? {
            return if (value == null || !value.isEmail()) null
            else Email(value)
        }
    }
}
