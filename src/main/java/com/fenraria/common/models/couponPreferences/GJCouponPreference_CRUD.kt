/*
 * Suspending persistence helpers that read or delete preferences through GJCollectionsManager,
 * always keyed by the GJSelectableCouponPreference class. Reads collect the returned sequence into
 * a set, so entries that are equal collapse into one.
 */
package com.fenraria.common.models.couponPreferences

import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.models.persistence.toQuery

suspend fun GJCouponPreference.Companion.suspendableAll() : Collection<GJSelectableCouponPreference> = GJCollectionsManager.suspendableReadSequence(GJSelectableCouponPreference::class.java).toSet()

/**
 * The CouponPreferencesWhichAreSelected query filters at the store, so only selected records come
 * back.
 */
suspend fun GJCouponPreference.Companion.suspendableSelected() : Collection<GJSelectableCouponPreference> = GJCollectionsManager.suspendableReadSequence(GJSelectableCouponPreference::class.java, GJCollectionsManager.Query.Type.CouponPreferencesWhichAreSelected.toQuery()).toSet()

/**
 * The returned Boolean is what clearUseCase stores as its success flag.
 */
suspend fun GJCouponPreference.Companion.suspendableDeleteAll() : Boolean = GJCollectionsManager.suspendableDelete(GJSelectableCouponPreference::class.java)

/**
 * Runs the same selected query, reached from the selectable companion and typed as a Set.
 */
suspend fun GJSelectableCouponPreference.Companion.selected() : Set<GJSelectableCouponPreference> = GJCollectionsManager.suspendableReadSequence(GJSelectableCouponPreference::class.java, GJCollectionsManager.Query.Type.CouponPreferencesWhichAreSelected.toQuery()).toSet()
