/*
 * Checks whether the signed-in full user's profile is complete and, if it is not, opens the
 * registration flow to finish it. Missing credentials, a non-full user, or a context that is not a
 * GJBaseActivity end the run with isSuccessful false. After refreshing the user info source, it
 * reads the current value. Complete info succeeds at once, while incomplete or missing info starts
 * a prefilled registration intent.
 */
package com.fenraria.profile_feature.useCases

import android.content.Context
import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.activities.startOn
import com.fenraria.common.models.GJMutableRegisterValues
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.isFake
import com.fenraria.common.models.isToComplete
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.combine
import com.fenraria.common.utils.toWithAsSecond
import com.fenraria.profile_feature.activities.register.IntentBuilder
import kotlinx.coroutines.withContext

class GJVerifyUserProfileUseCase : GJSuspendableUseCase() {
    private var mIsSuccessful: Boolean = false

    override val isSuccessful: Boolean get() = mIsSuccessful

    override suspend fun execute(context: Context?) {
        withContext(preferredDispatcher) {
            if (GJUserCredentials.current == null) {
                log("No GJUserCredentials found")
                return@withContext
            }

            // Comparing with false lets users with a null type or a null flag continue as full
            // users.
            val isCurrentUserNotAFullUser = GJUserCredentials.current?.type?.isFullUser == false
            if (isCurrentUserNotAFullUser) {
                log("The user is not full ")
                return@withContext
            }

            if (context !is GJBaseActivity) return@withContext

            GJEnvironment.userInfoDataSource.refresh()
            val userInfo = GJEnvironment.userInfoDataSource.userInfoLiveData.value
            // When no user info is available, this block is skipped and registration opens with
            // nothing prefilled.
            userInfo?.also { info ->
                val userContentIsEssential = info.isToComplete()
                // This returns from the also lambda only, so incomplete info falls through to the
                // registration intent.
                if (userContentIsEssential) return@also

                mIsSuccessful = true
                return@withContext
            }

            // Fake names are not prefilled in the registration flow
            GJMutableRegisterValues
                .Builder()
                .withFirstName(userInfo?.firstName?.takeUnless { it.isFake() })
                .withLastName(userInfo?.lastName?.takeUnless { it.isFake() })
                .withEmail(userInfo?.email)
                .build()
                .toWithAsSecond { IntentBuilder() }
                .combine { it.second.with(it.first) }
                .skippingNameEmailAndPassword()
                .with(context)
                .build()
                ?.also { intent ->
                    intent.startOn(context)
                }
            // This is set even when build() returns null and no activity is started.
            mIsSuccessful = true
        }
    }
}
