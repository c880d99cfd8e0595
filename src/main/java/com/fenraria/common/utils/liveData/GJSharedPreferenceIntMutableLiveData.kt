/*
 * Int preference LiveData built on MutableLiveData instead of the shared base, so it repeats the
 * same cycle itself: onActive loads the stored value and starts listening, onInactive stops, and
 * postValue writes to storage so the listener refreshes value.
 */
package com.fenraria.common.utils.liveData

import android.content.SharedPreferences

import androidx.lifecycle.MutableLiveData

class GJSharedPreferenceIntMutableLiveData(
    val sharedPreferences: SharedPreferences,
    val key: String,
    private val defValue: Int,
) : MutableLiveData<Int>() {
    fun getValueFromPreferences(sharedPreferences: SharedPreferences, key: String, defValue: Int) = sharedPreferences.getInt(key, defValue)

    /**
     * Kept in a field so that onInactive removes the same instance that onActive added.
     */
    private val preferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { preferences, changedKey ->
            if (changedKey != key) {
                return@OnSharedPreferenceChangeListener
            }
            value = getValueFromPreferences(preferences, key, defValue)
        }

    override fun onActive() {
        super.onActive()
        // Loading before registering picks up changes made while no observer was active.
        value = getValueFromPreferences(sharedPreferences, key, defValue)
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onInactive() {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        super.onInactive()
    }

    public override fun postValue(value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }
}
