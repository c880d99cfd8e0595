package com.fenraria.common.activities.nearme

/**
 * Synchronous action that reloads the horizontal near-me shops layout first, then the vertical
 * shops layout.
 */
class ReloadNearMeShopsAction (
    private val activity: GJNearMeActivity
) {
    operator fun invoke() {
        activity.horizontalNearMeShopsLayout.reloadData()
        activity.shopsVerticalLayout.reloadData()
    }
}
