/*
 * Holds sign-in credentials (user id, password and sign-in type) parsed from a map, and keeps the
 * current ones in LiveData seeded from the user-info shared preferences when the companion
 * initialises. Assigning current persists valid credentials under the same three keys, or removes
 * all three for null or invalid ones, then publishes the assigned value. Equality and hashing both
 * use user id, password and type, so equal instances hash alike.
 */
package com.fenraria.common.models

import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.extract
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.utils.GJSharedSettings
import com.fenraria.common.utils.isEmail

class GJUserCredentials(map: GJMap) : GJModel(map) {

    companion object {

        const val kEmail = "username"
        const val kPassword = "password"
        const val kType = "type"

        val keys = listOf(kEmail, kPassword, kType)

        /**
         * Starts as null when the stored values do not pass isValid.
         */
        private val mLiveCredentials = MutableLiveData(
                GJUserCredentials(
                        GJSharedSettings.userInfoSharedPreferences.extract(keys)
                ).takeIf { it.isValid }
        )

        val liveData get() = mLiveCredentials as LiveData<GJUserCredentials>

        var current
            get() = liveData.value
            set(value) {
                Log.d("GJUserCredentials", "${current?.toString() ?: "NULL"} -> ${value?.toString() ?: "NULL"}")

                var editor = GJSharedSettings.userInfoSharedPreferences.edit()

                // The chain yields the editor only for a non-null valid value; a null result means
                // nothing was put, so every key is removed instead.
                if (value?.takeIf { it.isValid }?.let {
                            editor.putString(kEmail, it.userId)
                                    .putString(kPassword, it.password)
                                    .putString(kType, it.type?.name)
                        } == null) {
                    keys.forEach { editor.remove(it) }
                }

                editor.apply()

                // The assigned value is published as given, even when it was invalid and not
                // stored; off the main thread postValue delivers it later, so an immediate read of
                // current can still return the old value.
                if (Looper.myLooper() == Looper.getMainLooper()) mLiveCredentials.value = value else mLiveCredentials.postValue(value)
            }

    }

    val userId = map.getString(kEmail)

    val password = map.getString(kPassword, default = null)

    val type: Type? = map.getString(kType, default = null)?.let { type ->
        Type.values().firstOrNull { it.name == type }
    }

    val email: String?
        get() = if (userId.isEmail()) userId else null

    /**
     * Computed once per instance on first access.
     */
    private val isValidCheck: Boolean by lazy {
        if (type == Type.Email || type == Type.Restricted) {
            // For any other or a null type, only a non-empty user id is required.
            if (TextUtils.isEmpty(userId)) !TextUtils.isEmpty(email) else true
        } else !TextUtils.isEmpty(userId)
    }

    val isValid get() = isValidCheck

    override fun equals(other: Any?) = other.let { it as? GJUserCredentials }?.let {
        it.userId == userId && it.type == type && it.password == password
    } ?: false

    override fun hashCode(): Int {
        var result = userId.hashCode()
        result = 31 * result + (password?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Shows email, not userId, so a non-email id prints as "Facebook for null".
        return "${type?.name ?: "NULL_TYPE"} for $email"
    }

    override val toMap: GJMap
        get() = super.toMap
            .add(kEmail, userId)
            .add(kPassword, password)
            .add(kType, type?.name)

    /**
     * Only Restricted is not a full user.
     */
    enum class Type(val isFullUser: Boolean) {
        Email(true),
        Facebook(true),
        Apple(true),
        Restricted(false)
    }
}
