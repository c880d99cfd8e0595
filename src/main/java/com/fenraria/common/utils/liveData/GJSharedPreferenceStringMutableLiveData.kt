/*
 * String preference LiveData on MutableLiveData that manages its own listener: onActive loads the
 * key and registers the listener, onInactive removes it, and postValue stores the string so the
 * listener pushes it to observers.
 */
package com.fenraria.common.utils.liveData

import android.content.SharedPreferences

import androidx.lifecycle.MutableLiveData

open class GJSharedPreferenceStringMutableLiveData(
    val sharedPreferences: SharedPreferences,
    val key: String,
    private val defValue: String,
) : MutableLiveData<String>() {
    // Yields null when the stored value can't be read as a String
    private fun getValueFromPreferences(sharedPreferences: SharedPreferences, key: String, defValue: String) = runCatching {
        sharedPreferences.getString(key, defValue)
    }.getOrNull()

    private val preferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { preferences, changedKey ->
            if (changedKey != key) {
                return@OnSharedPreferenceChangeListener
            }
            // A failed read sets value to null, so observers of this String LiveData must handle
            // null.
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

    /**
     * Writes through apply; while the LiveData is inactive, the stored string changes but value
     * does not until the next onActive.
     */
    override fun postValue(value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }
}
