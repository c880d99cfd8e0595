/*
 * Read-only Int preference LiveData; getInt supplies the stored value, or defValue when the key is
 * absent.
 */
package com.fenraria.common.utils.liveData

import android.content.SharedPreferences

class GJSharedPreferenceIntLiveData(
    sharedPrefs: SharedPreferences, key: String, defValue: Int,
) : GJSharedPreferenceLiveData<Int>(sharedPrefs, key, defValue) {
    override fun getValueFromPreferences(sharedPreferences: SharedPreferences, key: String, defValue: Int) =
        this.sharedPreferences.getInt(key, defValue)
}
