package com.fenraria.common.models.dataSources.photos

import com.fenraria.common.models.photos.GJPhoto
import com.fenraria.common.models.photos.GJPhotoData
import com.fenraria.common.utils.interfaces.GJAsyncPreparable
import com.fenraria.common.utils.interfaces.GJLogoutUseCaseEmitter
import java.util.UUID

/**
 * Photos are identified by the UUID that forms their file name without extension.
 */
interface GJPhotoDataSource: GJLogoutUseCaseEmitter, GJAsyncPreparable {
    fun deletePhotoWithFileNameWithoutExtension(
        photoName: UUID?,
        onDone: ((isDeleted: Boolean) -> Unit)?
    )

    /**
     * Reports one Boolean for the whole collection through onDone.
     */
    fun deletePhotosWithFilesNamesWithoutExtension(
        photosNames: Collection<UUID>,
        onDone: ((isDeleted: Boolean) -> Unit)?
    )

    fun deletePhotos(
        photos: Collection<GJPhoto>,
        onDone: ((isDeleted: Boolean) -> Unit)?
    )

    /**
     * Creates a [GJPhoto] from the given photo data.
     *
     * @param photo image data to create the photo from.
     */
    suspend fun addPhoto(
        photo: GJPhotoData?
    ): GJPhoto?

    /**
     * Returns the photos whose file names (without extension) are given.
     *
     * @param filesNamesWithoutExtension the file names of the photos, without extension.
     */
    suspend fun suspendablePhotosFrom(
        filesNamesWithoutExtension: Collection<UUID>
    ): Collection<GJPhoto>

    /**
     * Suspending form of the delete calls: the Boolean is returned instead of passed to onDone.
     */
    suspend fun suspendableDeletePhotosWithFileNameWithoutExtensionsFrom(
        filesNamesWithoutExtension: Collection<UUID>
    ): Boolean
}
