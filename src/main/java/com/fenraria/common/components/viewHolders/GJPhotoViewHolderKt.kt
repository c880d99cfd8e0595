/*
 * An ImageView extension that loads a GJPhoto, preferring its file over its source, through the
 * given loader or the shared default one. The caller's builder runs after data and target are set,
 * and the returned Disposable can cancel the load.
 */
@file:JvmName("GJPhotoViewHolderKt")

package com.fenraria.common.components.viewHolders

import coil.ImageLoader
import coil.request.Disposable
import coil.request.ImageRequest
import android.widget.ImageView
import com.fenraria.common.models.photos.GJPhoto
import com.fenraria.common.network.GJNetwork

fun ImageView.load(
    photo: GJPhoto?,
    imageLoader: ImageLoader? = null,
    builder: ImageRequest.Builder.() -> Unit = {}
): Disposable {
    val loader = imageLoader ?: GJNetwork.defaultImageLoader

    val request = ImageRequest.Builder(context)
        .data(photo?.file ?: photo?.source)
        .target(this)
        .apply(builder)
        .build()

    return loader.enqueue(request)
}
