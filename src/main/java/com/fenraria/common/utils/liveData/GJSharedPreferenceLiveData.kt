/*
 * Abstract LiveData that mirrors one SharedPreferences key, with subclasses supplying only the
 * typed read. While observers are active, a change listener re-reads the key after each edit.
 * While inactive, updates stop, and the next onActive reloads the value.
 */
package com.fenraria.common.utils.liveData

import android.content.SharedPreferences

import androidx.lifecycle.LiveData

abstract class GJSharedPreferenceLiveData<T>(
    val sharedPreferences: SharedPreferences,
    val key: String,
    private val defValue: T,
) : LiveData<T>() {
    abstract fun getValueFromPreferences(sharedPreferences: SharedPreferences, key: String, defValue: T): T

    private val preferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { preferences, changedKey ->
            if (changedKey != key) {
                return@OnSharedPreferenceChangeListener
            }
            value = getValueFromPreferences(preferences, key, defValue)
        }

    override fun onActive() {
        super.onActive()
        value = getValueFromPreferences(sharedPreferences, key, defValue)
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onInactive() {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        super.onInactive()
    }

}
