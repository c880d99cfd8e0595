package com.fenraria.common.activities.cart

import android.content.Intent

import com.fenraria.common.DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.ReceiptsAwareCart.CartMode
import com.fenraria.common.utils.asIndexGetOrNullFrom

val CartMode?.getOrDefault: CartMode get() = this ?: CartMode.default

fun Intent.startWithSendReceiptAutomaticallyOnSuccessRequestCode(activity: GJBaseCartActivity) {
    activity.startActivityForResult(this, GJBaseCartActivity.sendReceiptAutomaticallyOnSuccessRequestCode)
}

/**
 * The extra, keyed by CartMode's simple class name, holds an ordinal. A missing value gives
 * CartMode.default, and a null index lookup also falls back to it.
 */
internal fun Intent.getPreselectedCartMode(): CartMode =
    getIntExtra(CartMode::class.java.simpleName, CartMode.default.ordinal)
        .asIndexGetOrNullFrom(CartMode.values())
        .getOrDefault
