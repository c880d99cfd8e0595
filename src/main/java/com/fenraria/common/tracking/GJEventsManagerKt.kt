/*
 * Adds the currently selected coupon preferences, as a CSV string under the "Preferences" key, to
 * an event property map, creating a new map when none is given.
 */
package com.fenraria.common.tracking

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.couponPreferences.GJSelectableCouponPreference
import com.fenraria.common.models.couponPreferences.couponsPreferencesCSVString
import com.fenraria.common.models.couponPreferences.selected

private suspend fun GJMap?.withCouponPreferencesCSVString(): GJMap? {

	return (this ?: GJMap()).add(
		"Preferences",
		GJSelectableCouponPreference.selected().couponsPreferencesCSVString
	)


}
