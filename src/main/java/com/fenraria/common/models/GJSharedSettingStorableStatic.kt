/*
 * Contract to read, clear and expose the preferences backing a stored setting.
 */
package com.fenraria.common.models

import android.content.SharedPreferences

interface GJSharedSettingStorableStatic {
    fun read(): GJSharedSettingStorable?
    fun clear()
    val sharedPreferences: SharedPreferences?
}
