/*
 * Parses a string built by GJShopImageSignature.toString back into a signature.
 */
package com.fenraria.common.models.shops

import com.fenraria.common.models.common.maps.GJMap

val String.shopImageSignature: GJShopImageSignature?
    get() {
        val signatures = split(GJShopImageSignature.separator).map { GJMap(it) }
        // Only the first piece whose map is not empty is used; with none, null is returned.
        val signature = signatures.filter { !it.isEmpty() }.firstOrNull()
        if (signature != null) return GJShopImageSignature(signature)
        return null
    }
