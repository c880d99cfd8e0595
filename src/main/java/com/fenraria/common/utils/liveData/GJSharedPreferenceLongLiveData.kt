/*
 * Read-only Long preference LiveData; getLong supplies the value, falling back to defValue when
 * the key is absent.
 */
package com.fenraria.common.utils.liveData

import android.content.SharedPreferences

class GJSharedPreferenceLongLiveData(
    sharedPrefs: SharedPreferences, key: String, defValue: Long,
) : GJSharedPreferenceLiveData<Long>(sharedPrefs, key, defValue) {
    override fun getValueFromPreferences(sharedPreferences: SharedPreferences, key: String, defValue: Long) =
        sharedPreferences.getLong(key, defValue)
}
