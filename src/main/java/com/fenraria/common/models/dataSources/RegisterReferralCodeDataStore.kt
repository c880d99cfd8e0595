/*
 * Persists a referral code in the user-info preferences under a key made from the class's simple
 * name plus ".referral". Writing null removes the stored code.
 */
package com.fenraria.common.models.dataSources

import com.fenraria.common.utils.GJSharedSettings

class RegisterReferralCodeDataStore {
    var referralCode: String?
        get() {
            return GJSharedSettings.userInfoSharedPreferences.getString(PREF_REF_CODE, null)
        }
        set(value) {
            GJSharedSettings.userInfoSharedPreferences.edit()
                .putString(PREF_REF_CODE, value)
                .apply()
        }

    companion object {
        /**
         * Renaming the class changes this key, so codes saved earlier would no longer be read.
         */
        private val PREF_REF_CODE = "${RegisterReferralCodeDataStore::class.java.simpleName}.referral"
    }

}
