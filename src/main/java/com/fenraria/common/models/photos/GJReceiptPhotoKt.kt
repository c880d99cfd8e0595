/*
 * Merges two collections of receipt photos by hashCode. When both hold a photo with the same key,
 * for example remoteId 7, the photo from anotherCollection is kept.
 */
@file:JvmName("GJReceiptPhotoKt")

package com.fenraria.common.models.photos

fun Collection<GJReceiptPhoto>.mergingWith(anotherCollection: Collection<GJReceiptPhoto>): Collection<GJReceiptPhoto> {
    return (associateBy { it.hashCode() } + anotherCollection.associateBy { it.hashCode() }).values
}
