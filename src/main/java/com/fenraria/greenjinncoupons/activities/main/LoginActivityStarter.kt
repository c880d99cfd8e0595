package com.fenraria.greenjinncoupons.activities.main

import com.fenraria.common.DynamicFeatures
import com.fenraria.common.activities.startOn
import com.fenraria.common.models.GJUserCredentials

class LoginActivityStarter(private val activity: GJMainActivity) : () -> Unit {

    override fun invoke() {
        // If no login intent is available, nothing is started and no error raised.
        DynamicFeatures.InstalledOnlyApp.Activities.Login.newIntentIfAvailable(activity)?.let { it.startOn(activity) }
    }
}

/**
 * Starts the login screen when there are no valid credentials or, with fullUserRequired, when they
 * are not a full user's. Returns whether login was needed, so the caller stops there.
 */
fun showAuthActivity(activity: GJMainActivity, fullUserRequired: Boolean): Boolean {
    val credentials = GJUserCredentials.current?.takeIf { it.isValid }
    if (credentials != null && (!fullUserRequired || credentials.type?.isFullUser == true)) {
        return false
    }
    LoginActivityStarter(activity)()
    return true
}
