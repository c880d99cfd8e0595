/*
 * Intent extensions that store GJMap and GJModel values as Bundle extras, read a map back from
 * several encodings, and add the no-animation flag.
 */
@file:JvmName("Intent_GJMapHandlingKt")

package com.fenraria.common.activities

import android.content.Intent
import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.utils.getDecompressedBase64String

fun Intent.putMapInExtra(key: String, map: GJMap): Intent {
    return this.putExtra(key, map.asBundle)
}

fun <T: GJModel> Intent.putModelInExtra(key: String, model: T): Intent {
    // Stores the model's toMap, so reading it back yields a GJMap rather than the model.
    return this.putMapInExtra(key, model.toMap)
}

/**
 * Tries three readings in turn and keeps the first that is non-null and non-empty: a Bundle extra,
 * a string extra decoded as compressed Base64, then that same string parsed as is; returns null
 * when none yields entries.
 */
fun Intent.getMapFromExtra(key: String): GJMap? {
    return this.getBundleExtra(key)?.let {
        GJMap(it)
    }.takeIf {
        it != null && it.isEmpty().not()
    } ?: kotlin.run {
        this.getStringExtra(key)?.getDecompressedBase64String()?.let {
            GJMap(it)
        }.takeIf {
            it != null && it.isEmpty().not()
        } ?: kotlin.run {
            this.getStringExtra(key)?.let {
                GJMap(it)
            }
        }.takeIf {
            it != null && it.isEmpty().not()
        } ?: kotlin.run {
            null
        }
    }
}

fun Intent.withNoAnimationFlag(): Intent {
    return this.apply {
        // ORs the flag in so existing flags are kept.
        this.flags = this.flags or Intent.FLAG_ACTIVITY_NO_ANIMATION
    }
}
