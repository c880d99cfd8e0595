/*
 * Shared callback that accepts a Boolean and discards it, doing nothing.
 */
package com.fenraria.greenjinncoupons.activities.main

object IgnoreBooleanCallback : (Boolean) -> Unit {

    override fun invoke(value: Boolean) = Unit
}
