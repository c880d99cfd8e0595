/*
 * Supplier that returns the main activity instance given at construction.
 */
package com.fenraria.greenjinncoupons.activities.main

class MainActivityProvider(private val activity: GJMainActivity) : () -> GJMainActivity {

    override fun invoke() = activity
}
