/*
 * A Boolean LiveData backed by one SharedPreferences key. While it is observed, onActive loads the
 * stored value and registers a listener that follows later changes to that key, and onInactive
 * unregisters it. postValue writes to the preferences rather than to the LiveData, and the new
 * value comes back through the listener. So a posted value only reaches this LiveData while it is
 * active.
 */
package com.fenraria.common.utils.liveData

import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData

class GJSharedPreferenceBoolMutableLiveData(
    val sharedPreferences: SharedPreferences,
    val key: String,
    private val defValue: Boolean
) : MutableLiveData<Boolean>() {

    fun getValueFromPreferences(
        sharedPreferences: SharedPreferences, key: String, defValue: Boolean
    ): Boolean? {
        return sharedPreferences.getBoolean(key, defValue)
    }

    // Writes through to the preferences; the listener then updates the value.
    override fun postValue(value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    /**
     * Kept in a field because SharedPreferences does not keep a strong reference to registered
     * listeners. Changes to other keys are ignored.
     */
    private val preferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { preferences, s ->
            if (s != key) return@OnSharedPreferenceChangeListener
            setValue(
                getValueFromPreferences(
                    preferences, s, defValue
                )
            )
        }

    override fun onActive() {
        super.onActive()
        value = getValueFromPreferences(
            sharedPreferences, key, defValue
        )
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onInactive() {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        super.onInactive()
    }
}
