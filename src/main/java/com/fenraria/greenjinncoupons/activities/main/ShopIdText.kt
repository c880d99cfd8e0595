/*
 * Maps a shop to its numeric id rendered as text.
 */
package com.fenraria.greenjinncoupons.activities.main

import com.fenraria.common.models.shops.GJShop

object ShopIdText : (GJShop) -> CharSequence {

    override fun invoke(it: GJShop) = it.id.toString()
}
