/*
 * Saves photos as JPEG files in a "photos" folder under the app's files directory and finds them
 * again by UUID file names. prepareWith creates the folder on an IO coroutine. addPhoto writes the
 * bitmap, stamps the EXIF orientation, then reads the photo back through suspendablePhotosFrom, so
 * callers get the same GJPhoto shape as a lookup. Deletes turn UUIDs into file names with
 * GJPhotoData.fileName and report one Boolean, through a callback or a suspend return. If the
 * folder is missing when addPhoto runs, the write throws, is caught, and the lookup returns null.
 */
package com.fenraria.common.models.dataSources.photos

import android.content.Context
import android.graphics.Bitmap
import android.media.ExifInterface
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.persistence.doOR
import com.fenraria.common.models.photos.GJPhoto
import com.fenraria.common.models.photos.GJPhotoData
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.pmap
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.util.Log

class GJConcretePhotoDataSource(context: Context) : GJPhotoDataSource {
  private val photoDirectoryName = "photos"
  internal var photoDirectoryFile: File =
      File(context.filesDir.absolutePath, File.separator + photoDirectoryName)

  override fun prepareWith(context: Context, onDone: (() -> Unit)?) {
    mPrepareWith(onDone)
  }

  private fun mPrepareWith(onDone: (() -> Unit)?) {
    // onDone runs on an IO worker thread, not on the caller's thread.
    CoroutineScope(Dispatchers.IO).launch {
      if (photoDirectoryFile.exists()) {
        onDone?.invoke()
        return@launch
      }

      // A failed mkdir is ignored, and onDone is still called with no sign of failure.
      runCatching { photoDirectoryFile.mkdir() }
      onDone?.invoke()
    }
  }

  override suspend fun addPhoto(photoData: GJPhotoData?): GJPhoto? =
      withContext(Dispatchers.IO) {
        if (photoData == null) {
          log("The given ${GJPhotoData::class.simpleName} is NULL")
          return@withContext null
        }
        val bitMap =
            photoData.bitmap
                ?: run {
                  log("The given ${GJPhotoData::class.simpleName} has NO valid bitmap")
                  return@withContext null
                }

        log("Going to save file with name ${photoData.fileName}")
        try {
          val file = File(photoDirectoryFile, photoData.fileName)
          FileOutputStream(file).use { out ->
            bitMap.compress(Bitmap.CompressFormat.JPEG, 95, out)
            out.flush()
            out.close()
          }
          log("file with name ${photoData.fileName} SAVED!")
          val filePath = file.absolutePath
          // ExifInterface reopens the file just written. If it cannot be opened, the orientation
          // is skipped and the photo is still returned.
          val orig = runCatching { ExifInterface(filePath) }.getOrNull()

          if (orig != null) {
            orig.setAttribute(ExifInterface.TAG_ORIENTATION, photoData.exifOrientation.toString())
            runCatching { orig.saveAttributes() }
          }

        } catch (e: Exception) {
          e.printStackTrace()
          // A failed write is only logged. The lookup below still runs and can return an older
          // file with the same name, or null.
          log("file with name ${photoData.fileName} NOT saved!")
        }

        // The lookup matches photoData.name against the file names without extension, so the
        // result is null unless such a UUID-named file exists.
        suspendablePhotosFrom(setOf(photoData.name)).firstOrNull()
      }

  override fun deletePhotoWithFileNameWithoutExtension(photoName: UUID?, onDone: ((Boolean) -> Unit)?) {
    if (photoName == null) {
      onDone?.invoke(false)
      return
    }

    deletePhotosWithFilesNamesWithoutExtension(setOf(photoName), onDone)
  }

  override fun deletePhotosWithFilesNamesWithoutExtension(
      photosNames: Collection<UUID>,
      onDone: ((Boolean) -> Unit)?
  ) {
    CoroutineScope(Dispatchers.IO).launch {
      var success = true

      // An empty collection deletes nothing, and onDone gets true.
      for (photoName in photosNames) {
        val fileName = GJPhotoData.fileName(photoName)
        log("Going to delete file with name $fileName")
        val file = File(photoDirectoryFile, fileName)
        // Every file is still deleted after a failure, and onDone gets false if any delete
        // fails.
        success = file.delete() && success
        // This logs the running total, not the result for this file alone.
        log("Deletion completed for $fileName (success: $success)")
      }

      onDone?.invoke(success)
    }
  }

  override fun deletePhotos(photos: Collection<GJPhoto>, onDone: ((Boolean) -> Unit)?) {
    val names =
        photos.flatMap {
          // Photos without a fileNameWithoutExtension are dropped without notice.
          it.fileNameWithoutExtension?.let { listOf(it) } ?: emptyList()
        }

    // The wrapper lets a null onDone pass through as a non-null lambda.
    deletePhotosWithFilesNamesWithoutExtension(names) { if (onDone != null) onDone(it) }
  }

  override val logoutUseCase: GJSuspendableUseCase get() {
    // Each read of the property builds a new object whose execute does nothing and which always
    // reports success.
    return object : GJSuspendableUseCase() {
      override suspend fun execute(context: Context?) {
        withContext(Dispatchers.Default) {}
      }

      override val isSuccessful: Boolean get() {
        return true
      }
    }
  }

  override suspend fun suspendableDeletePhotosWithFileNameWithoutExtensionsFrom(
      UUIDs: Collection<UUID>
  ): Boolean {
    return withContext(Dispatchers.IO) {
      UUIDs
          .map { GJPhotoData.fileName(it) }
          .map {
            log("Going to delete file with name $it")
            File(photoDirectoryFile, it)
          }
          .pmap { it to it.delete() }
          .onEach { log("Deletion completed for ${it.first.name} (success: ${it.second})") }
          .map { it.second }
          .doOR()
    }
  }

  override suspend fun suspendablePhotosFrom(
      filesNamesWithoutExtension: Collection<UUID>
  ): Collection<GJPhoto> {
    return withContext(Dispatchers.IO) {
      // list() returns null when the folder is missing or unreadable, and that case ends in an
      // empty list.
      photoDirectoryFile.list()?.toList()?.mapNotNull { runCatching { File(photoDirectoryFile, it) }.getOrNull() }
          ?.filter { it.exists() }
          // Files whose name is not a UUID are skipped
          ?.groupBy { it.nameWithoutExtension.toUUIDOrNull }
          ?.mapNotNull { if (it.key != null) it.key!! to it.value else null }
          ?.filter { filesNamesWithoutExtension.contains(it.first) }
          ?.filter { it.second.isNotEmpty() }
          ?.map { it.first to it.second.first() }
          ?.map {
            GJPhoto(
                GJMap.withKeyValue("url", it.second.absolutePath)
                    .add("file_name_without_extension", it.first.toString()))
          }
          ?: emptyList()
    }
  }
}

/**
 * Text that is not a valid UUID gives null instead of throwing.
 */
val String.toUUIDOrNull
    get() = kotlin.runCatching {
        UUID.fromString(this)
    }.getOrNull()

private fun GJConcretePhotoDataSource.log(string: String) {
    Log.d("GJConcretePhotoDataSource", "GJConcretePhotoDataSource> $string")
}
