package com.fenraria.greenjinncoupons.activities.main

import com.fenraria.common.DynamicFeatures
import com.fenraria.common.activities.startOn

class LoginActivityStarter(private val activity: GJMainActivity) : () -> Unit {

    override fun invoke() {
        // If no login intent is available, nothing is started and no error raised.
        DynamicFeatures.InstalledOnlyApp.Activities.Login.newIntentIfAvailable(activity)?.let { it.startOn(activity) }
    }
}
