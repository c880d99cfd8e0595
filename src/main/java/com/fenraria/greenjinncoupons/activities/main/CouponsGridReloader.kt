/*
 * Suspend callback that reloads the main activity's coupons grid, doing nothing when that grid is
 * null.
 */
package com.fenraria.greenjinncoupons.activities.main

import kotlinx.coroutines.CoroutineScope

class CouponsGridReloader(private val activity: GJMainActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.couponsGridLayout?.reloadData()
    }
}
