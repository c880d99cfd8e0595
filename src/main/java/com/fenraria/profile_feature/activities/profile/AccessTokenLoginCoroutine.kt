/*
 * Finishes a Facebook login for the profile screen. A null token hides the progress indicator and
 * shows the login error with the given exception. Otherwise it runs the Facebook login use case
 * and closes the activity only if the use case succeeds.
 */
package com.fenraria.profile_feature.activities.profile

import com.facebook.AccessToken
import com.fenraria.profile_feature.useCases.GJLoginWithFacebookUseCase

class AccessTokenLoginCoroutine(
    private val accessToken: AccessToken?,
    private val activity: GJProfileActivity,
    private val exception: Exception?
) {
    suspend operator fun invoke() {
        if (accessToken == null) {
            activity.hideProgressIndicator()
            activity.showLoginError(exception)
            return
        }

        // The use case calls this callback on failure, and it shows the login error without an
        // exception.
        GJLoginWithFacebookUseCase(accessToken) {
            activity.showLoginError()
        }.apply {
            execute(activity)
            if (!isSuccessful) {
                return
            }
            activity.finish()
        }
    }
}
