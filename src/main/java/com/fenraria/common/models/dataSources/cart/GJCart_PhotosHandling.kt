/*
 * Keeps the companion's photoFilesNameWithoutExtension collection in step with
 * GJEnvironment.photoDataSource. Adding records a file name. Deleting removes the name from the
 * collection before asking the data source to delete the stored photo. Listing asks the data
 * source for the photos matching the recorded names.
 */
package com.fenraria.common.models.dataSources.cart

import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.common.maps.asSingleton
import com.fenraria.common.models.persistence.doAND
import com.fenraria.common.models.photos.GJPhoto

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// --------------------
// Mark - Photos Handling
suspend fun GJCart.Companion.deletePhotoAndFileWith(fileNameWithoutExtension: UUID?): Boolean =
    withContext(Dispatchers.IO) {
        // A null name returns false without touching anything; otherwise the data source's result
        // is returned.
        fileNameWithoutExtension?.let {
            photoFilesNameWithoutExtension -= it

            GJEnvironment.photoDataSource.suspendableDeletePhotosWithFileNameWithoutExtensionsFrom(
                it.asSingleton
            )
        } ?: false
    }

suspend fun GJCart.Companion.deletePhotosAndFilesWith(fileNameWithoutExtensions: Collection<UUID>): Boolean =
    withContext(Dispatchers.IO) {
        // Names are removed and deleted one at a time, and the results for each name are combined
        // with doAND.
        fileNameWithoutExtensions.map {
            photoFilesNameWithoutExtension -= it

            GJEnvironment.photoDataSource.suspendableDeletePhotosWithFileNameWithoutExtensionsFrom(
                it.asSingleton
            )
        }.doAND()
    }

suspend fun GJCart.Companion.suspendableAllPhotos(): Collection<GJPhoto> {
    return GJEnvironment.photoDataSource.suspendablePhotosFrom(
        GJCart.photoFilesNameWithoutExtension
    )
}

fun GJCart.Companion.addPhoto(photo: GJPhoto): Unit? {
    // Returns null and records nothing when the photo has no file name.
    return photo.fileNameWithoutExtension?.let {
        photoFilesNameWithoutExtension += it
    }
}
