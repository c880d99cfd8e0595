package com.fenraria.common.activities.nearme

/**
 * Reloads the bottom sheet's store detail layout, the same call ReloadCouponRelatedUIsAction
 * makes.
 */
class ReloadStoreDetailAction (
    private val activity: GJNearMeActivity
) {
    operator fun invoke() = activity.bottomSheetLayout.storeDetailLayout.reloadData()
}
