/*
 * Sorting and a hash that changes whenever any entry's text or selection changes.
 */
@file:JvmName("GJSelectableCouponPreferenceKt")

package com.fenraria.common.models.couponPreferences

import com.fenraria.common.models.common.maps.toInt
import com.fenraria.common.utils.sha1

val Collection<GJSelectableCouponPreference>.sorted: List<GJSelectableCouponPreference>
    get() = sortedBy { it.index }

val Collection<GJSelectableCouponPreference>.signature: String
    get() = joinToString { "${it}: ${it.isSelected.toInt}" }.sha1
