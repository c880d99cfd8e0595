/*
 * Tracks which coupons are selected in the cart for the shop held in GJShop.Companion.Current.
 * toggleSelectionFor reads the current state, fires a tracking event in the background, then
 * routes to select or deselect. Both build a fresh GJCart from toMap and write it. Without a
 * selected shop, nothing changes and false is returned.
 */
package com.fenraria.common.models.dataSources.cart

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.notifications.chainableAdd
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.tracking.GJEventsManager

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * False both when no shop is selected and when that shop has no selection entry.
 */
private fun GJCart.isSelected(couponJoinedId: GJCouponJoinedId): Boolean {
    return GJShop.Companion.Current.selectedShopLiveData.value?.let {
        selectedCouponJoinedIdPerShopId[it.id]?.contains(couponJoinedId) ?: false
    } ?: false
}

fun GJCart.toggleSelectionFor(
    coupon: GJCoupon?,
    selectedFrom: GJCart.Companion.GJCouponSelectionOrigin
): Boolean? {
    return this.toggleSelectionFor(coupon?.joinedId, selectedFrom)
}

fun GJCart.toggleSelectionFor(
    couponLocalId: GJCouponJoinedId?,
    selectedFrom: GJCart.Companion.GJCouponSelectionOrigin
): Boolean? {
    // A null id skips tracking and changes and returns null, so callers can get null, true or
    // false.
    return couponLocalId?.let {
        // Read before the change so that the tracking label and the branch both see the state
        // before the toggle.
        val isSelected = isSelected(it)

        // Runs on a new scope and is not awaited, so the toggle does not wait for tracking to
        // finish.
        CoroutineScope(Dispatchers.Default).launch {
            GJEventsManager.track("Coupon", GJMap.withKeyValue(
                "Basket",
                if (isSelected) "Deselected coupon" else "Selected coupon"
            ).add("Coupon_ID", it.value))
        }

        if(isSelected) {
            this.deselect(couponLocalId)
        } else {
            this.select(couponLocalId, selectedFrom)
        }
    }
}

fun GJCart.select(
    joinedId: GJCouponJoinedId?,
    selectedFrom: GJCart.Companion.GJCouponSelectionOrigin
): Boolean {
    val localId = joinedId ?: return false

    return GJShop.Companion.Current.selectedShopLiveData.value?.let { shop ->
        val originalSize = this.size
        // Each map is copied, edited and reassigned rather than changed in place.
        this.selectedCouponJoinedIdPerShopId = this.selectedCouponJoinedIdPerShopId.toMutableMap().apply {
            this[shop.id] =
                (this[shop.id] ?: ArrayList()).chainableAdd(localId)
        }

        this.selectionDateCouponJoinedId = this.selectionDateCouponJoinedId.toMutableMap().apply {
            this[localId] = Date()
        }

        this.selectionOriginCouponJoinedId = this.selectionOriginCouponJoinedId.toMutableMap().apply {
            this[localId] = selectedFrom
        }

        this.run {
            // Returns true only if the rebuilt, written cart reports a larger size than before,
            // for example 3 after 2.
            GJCart(
                this.toMap
            ).apply { this.write() }.size > originalSize
        }
    } ?: false
}

fun GJCart.deselect(joinedId: GJCouponJoinedId?): Boolean {
    val localId = joinedId ?: return false

    return GJShop.Companion.Current.selectedShopLiveData.value?.let { shop ->
        this.selectedCouponJoinedIdPerShopId = this.selectedCouponJoinedIdPerShopId.toMutableMap().apply {
            // Passing through a set drops duplicate ids, and a shop with no entry gets an empty
            // list.
            this[shop.id] = this[shop.id]?.toMutableSet()?.apply {
                this.remove(localId)
            } ?: emptyList()
        }

        GJCart(
            this.toMap
        ).apply { this.write() }

        // Returns true whenever a shop is selected, even if the id was not in its selection.
        true
    } ?: false
}
