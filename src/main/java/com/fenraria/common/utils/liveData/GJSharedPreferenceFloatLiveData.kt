/*
 * Float preference LiveData that reads with getFloat; it has no public postValue override, so
 * callers can observe the key but cannot write it.
 */
package com.fenraria.common.utils.liveData

import android.content.SharedPreferences

class GJSharedPreferenceFloatLiveData(
    sharedPrefs: SharedPreferences, key: String, defValue: Float,
) : GJSharedPreferenceLiveData<Float>(sharedPrefs, key, defValue) {
    override fun getValueFromPreferences(sharedPreferences: SharedPreferences, key: String, defValue: Float) =
        sharedPreferences.getFloat(key, defValue)
}
