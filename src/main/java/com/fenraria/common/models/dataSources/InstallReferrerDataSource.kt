/*
 * Stores the install referrer string in the user-info preferences under a fixed key. Setting null
 * removes it, and apply writes asynchronously.
 */
package com.fenraria.common.models.dataSources

import com.fenraria.common.utils.GJSharedSettings

class InstallReferrerDataSource {
    var referrer: String?
        get() = GJSharedSettings.userInfoSharedPreferences.getString(key, null)
        set(value) {
            GJSharedSettings.userInfoSharedPreferences.edit()
                .putString(key, value)
                .apply()
        }

    companion object {
        private const val key = "InstallReferrerDataSource.key"
    }
}
