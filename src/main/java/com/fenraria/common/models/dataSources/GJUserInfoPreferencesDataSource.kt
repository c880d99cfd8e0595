package com.fenraria.common.models.dataSources

import android.util.Log

import com.fenraria.common.models.PaymentDetails
import com.fenraria.common.models.UserConfig
import com.fenraria.common.models.UserInfo
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.remove
import com.fenraria.common.utils.GJSharedSettings

/**
 * These key strings must match those used by read and write below, or stale entries survive a
 * clear.
 */
private fun UserConfig.Companion.clear() = GJSharedSettings.userInfoSharedPreferences.remove(
    setOf(
        "UserConfig"
    )
)

private fun UserInfo.Companion.clear() = GJSharedSettings.userInfoSharedPreferences.remove(
    setOf(
        "UserInfo"
    )
)

private fun PaymentDetails.Companion.clear() = GJSharedSettings.userInfoSharedPreferences.remove(
    setOf(
        "PaymentDetails"
    )
)

/**
 * An empty parsed map yields null instead of a model built from nothing.
 */
private fun UserConfig.Companion.read() =
    GJMap(GJSharedSettings.userInfoSharedPreferences.getString("UserConfig", ""))
        .takeIf { it.isNotEmpty() }?.let {
            UserConfig(it)
        }

private fun UserInfo.Companion.read() =
    GJMap(GJSharedSettings.userInfoSharedPreferences.getString("UserInfo", ""))
        .takeIf { it.isNotEmpty() }?.let { UserInfo.from(it) }

private fun PaymentDetails.Companion.read() =
    GJMap(GJSharedSettings.userInfoSharedPreferences.getString("PaymentDetails", ""))
        .takeIf { it.isNotEmpty() }?.let { PaymentDetails(it) }

/**
 * commit() writes synchronously and returns whether the write succeeded, unlike apply().
 */
private fun UserInfo.write() =
    GJSharedSettings.userInfoSharedPreferences.edit().putString("UserInfo", this.toMap.json)
        .commit()

private fun UserConfig.write() =
    GJSharedSettings.userInfoSharedPreferences.edit().putString("UserConfig", this.toMap.json)
        .commit()

private fun PaymentDetails.write() =
    GJSharedSettings.userInfoSharedPreferences.edit().putString("PaymentDetails", this.toMap.json)
        .commit()

/**
 * Logs at debug level under a fixed tag, with the class name repeated as a prefix.
 */
fun GJUserInfoPreferencesDataSource.log(message: String) {
    Log.d("GJUserInfoPreferencesDataSource", "GJUserInfoPreferencesDataSource> $message")
}
