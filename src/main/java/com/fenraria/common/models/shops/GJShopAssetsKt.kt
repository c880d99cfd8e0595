/*
 * Gathers asset URLs from shops; prepareUseCase trusts cached shops only when the result is
 * non-empty.
 */
@file:JvmName("GJShopAssetsKt")

package com.fenraria.common.models.shops

import com.fenraria.common.network.extensions.toURLOrNull
import java.net.URL

/**
 * Every string asset value that parses as a URL is counted.
 */
fun Collection<GJShop>.getAssetsURLs(): List<URL> {
    return asSequence().mapNotNull { it.assets }.map { it.toMap.values }.flatten().mapNotNull { it as? String }.mapNotNull { it.toURLOrNull }.toList()
}
