/*
 * Read-only helpers over preference collections for display text, ordering by index and picking
 * selected entries.
 */
@file:JvmName("GJCouponPreferenceKt")

package com.fenraria.common.models.couponPreferences

/**
 * Names are joined with the default ", " separator, so "A" and "B" give "A, B".
 */
val Collection<GJCouponPreference>.couponsPreferencesCSVString : String
    get() = joinToString { it.name }

val Collection<GJCouponPreference>.sorted : List<GJCouponPreference>
    get() = sortedBy { it.index }

val Collection<GJSelectableCouponPreference>.selected : List<GJSelectableCouponPreference>
    get() = filter { it.isSelected }
