package com.fenraria.common.activities.nearme

/**
 * Synchronous action that reloads only the store detail layout inside the bottom sheet.
 */
class ReloadCouponRelatedUIsAction(
    private val activity: GJNearMeActivity
) {
    operator fun invoke() {
        activity.bottomSheetLayout.storeDetailLayout.reloadData()
    }
}
