/*
 * Wraps the activity's handlePermissions call as a plain () -> Unit function object.
 */
package com.fenraria.common.activities.nearme

class HandlePermissionsAction (
    private val activity: GJNearMeActivity
) : () -> Unit {
    override fun invoke() {
        activity.handlePermissions()
    }
}
