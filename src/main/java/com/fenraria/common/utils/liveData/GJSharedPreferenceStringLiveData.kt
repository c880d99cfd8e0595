/*
 * Read-only String preference LiveData.
 */
package com.fenraria.common.utils.liveData

import android.content.SharedPreferences

open class GJSharedPreferenceStringLiveData(
    sharedPrefs: SharedPreferences, key: String, defValue: String,
) : GJSharedPreferenceLiveData<String>(sharedPrefs, key, defValue) {
    /**
     * getString is typed as nullable, so the elvis keeps value non-null by falling back to
     * defValue.
     */
    override fun getValueFromPreferences(sharedPreferences: SharedPreferences, key: String, defValue: String) =
        this.sharedPreferences.getString(key, defValue) ?: defValue
}
