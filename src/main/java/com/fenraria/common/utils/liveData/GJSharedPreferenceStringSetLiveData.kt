/*
 * Read-only LiveData over a stored string set, read with getStringSet.
 */
package com.fenraria.common.utils.liveData

import android.content.SharedPreferences

class GJSharedPreferenceStringSetLiveData(
    sharedPrefs: SharedPreferences, key: String, defValue: Set<String>,
) : GJSharedPreferenceLiveData<Set<String>>(sharedPrefs, key, defValue) {
    /**
     * The elvis falls back to defValue because getStringSet is typed as nullable.
     */
    override fun getValueFromPreferences(sharedPreferences: SharedPreferences, key: String, defValue: Set<String>) =
        this.sharedPreferences.getStringSet(key, defValue) ?: defValue
}
