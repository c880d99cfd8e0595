/*
 * Fills a share intent builder with a coupon's share text and its MIME type.
 */
@file:JvmName("GJSharingContentKt")

package com.fenraria.common.models.sharingContent

import androidx.core.app.ShareCompat

fun ShareCompat.IntentBuilder.with(sharableContent: GJSharingCouponContent) : ShareCompat.IntentBuilder{
    return setText(sharableContent.stringToShare ?: "")
        .setType(sharableContent.getSharingType())
}
