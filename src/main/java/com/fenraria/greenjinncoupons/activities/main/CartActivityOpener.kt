/*
 * Suspend callback that ignores its coroutine scope and asks the main activity to show the cart.
 */
package com.fenraria.greenjinncoupons.activities.main

import kotlinx.coroutines.CoroutineScope

class CartActivityOpener(private val activity: GJMainActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.showCartActivity()
    }
}
