/*
 * Defines two genders with lowercase raw values for stored data and string resources for display.
 * from matches raw values ignoring case and returns null when nothing matches.
 */
package com.fenraria.common.models

import com.fenraria.common.R
import java.util.Locale

enum class Gender  {
    Male, Female;
    val rawValue = name.lowercase(Locale.ROOT)
    val stringResource get() = when (this) {
            Male -> R.string.male
            Female -> R.string.female
        }
    companion object {
        fun from(rawValue: String?) = values().firstOrNull { it.rawValue.equals(rawValue, true) }
    }
}
