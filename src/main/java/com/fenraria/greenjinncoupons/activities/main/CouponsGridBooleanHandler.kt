/*
 * A single shared Boolean callback that ignores its argument and does nothing.
 */
package com.fenraria.greenjinncoupons.activities.main

internal object CouponsGridBooleanHandler : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = Unit
}
