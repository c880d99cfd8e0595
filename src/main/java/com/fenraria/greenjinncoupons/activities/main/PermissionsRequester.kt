/*
 * Callback that forwards each invocation to the main activity's handlePermissions.
 */
package com.fenraria.greenjinncoupons.activities.main

class PermissionsRequester(private val activity: GJMainActivity) : () -> Unit {

    override fun invoke() = activity.handlePermissions()
}
