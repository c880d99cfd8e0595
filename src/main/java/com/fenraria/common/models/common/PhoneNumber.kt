/*
 * Wraps a string accepted by isAValidPhoneNumber; from returns null for null or rejected input,
 * and the private constructor leaves from as the only way to create one.
 */
package com.fenraria.common.models.common

import com.fenraria.common.utils.isAValidPhoneNumber

class PhoneNumber private constructor(private val string: String) {
    override fun toString(): String {
        return string
    }

    companion object {
        fun from(value: String?): PhoneNumber? {
            return if (value == null || !value.isAValidPhoneNumber()) null
            else PhoneNumber(value)
        }
    }
}
