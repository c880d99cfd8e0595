package com.fenraria.common.models.dataSources.cart

import com.fenraria.common.models.common.maps.GJMap

// --------------------
// Mark - Properties
private const val kPhotoFilesNameWithoutExtension = "kPhotoFilesNameWithoutExtension"

// --------------------
// Mark - Functions
fun GJCart.Companion.remove() {
    cartSharedPreferences.edit().clear().apply()

    // Writing the empty cart after clearing also posts it to liveData, so observers see the reset.
    this.empty.write()

    photosEventDispatcher.dispatchEventNowAsync()
}

internal fun GJCart.Companion.read(): GJCart {
    // With nothing stored under key, this falls back to the empty cart's JSON, so a first read
    // yields an empty cart instead of failing.
    val cartAsString = cartSharedPreferences.getString(key, empty.toMap.json)
    return GJCart(
        GJMap(cartAsString)
    )
}

fun GJCart.write() {
    GJCart.cartSharedPreferences.edit().putString(
        GJCart.key,
        this.toMap.json
    ).apply()

    GJCart.liveData.postValue(this)
}

fun GJCart.clear() {
    GJCart.cartSharedPreferences.edit().remove(
        kPhotoFilesNameWithoutExtension
    ).apply()
    // Only the coupon selections and the photo key are reset; all other fields are written back as
    // they are.
    selectedCouponJoinedIdPerShopId = emptyMap()

    this.write()

    GJCart.photosEventDispatcher.dispatchEventNowAsync()
}
