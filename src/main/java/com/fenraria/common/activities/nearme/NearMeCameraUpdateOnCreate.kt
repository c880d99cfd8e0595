package com.fenraria.common.activities.nearme

/**
 * Suspending action that asks the stores map layout to compute a camera update toward the closest
 * store, passing 3.
 */
class NearMeCameraUpdateOnCreate (
    private val activity: GJNearMeActivity
) {
    suspend operator fun invoke() {
        activity.storesMapLayout.calculateCameraUpdateToClosestStoreIfExists(3)
    }
}
