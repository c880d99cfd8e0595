/*
 * Callback that finishes the profile activity only when given true. False does nothing.
 */
package com.fenraria.profile_feature.activities.profile

class FinishOnTrueHandler(
    private val profileActivity: GJProfileActivity
) : (Boolean) -> Unit {

    override fun invoke(finish: Boolean) {
        if (!finish) return
        profileActivity.finish()
    }
}
