/*
 * Boolean preference LiveData that reads with getBoolean and exposes a public postValue for
 * writes.
 */
package com.fenraria.common.utils.liveData

import android.content.SharedPreferences

class GJSharedPreferenceBooleanLiveData(
    sharedPrefs: SharedPreferences, key: String, defValue: Boolean,
) : GJSharedPreferenceLiveData<Boolean>(sharedPrefs, key, defValue) {
    override fun getValueFromPreferences(sharedPreferences: SharedPreferences, key: String, defValue: Boolean) =
        sharedPreferences.getBoolean(key, defValue)

    /**
     * Saves through apply instead of setting value, so observers see the new value once the change
     * listener fires.
     */
    public override fun postValue(value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }
}
