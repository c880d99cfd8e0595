package com.fenraria.common.useCase

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.fenraria.common.models.photos.GJPhoto
import com.fenraria.common.utils.size

import java.io.FileOutputStream

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ensures that a [GJPhoto] object is not heavy.
 */
class GJEnforceSizeUseCase(private val photo: GJPhoto) : GJSuspendableUseCase() {
	/**
	 * Stays false when the photo has no file or when scaling or writing throws.
	 */
	override val isSuccessful: Boolean get() = scaledPhoto != null
	var scaledPhoto: GJPhoto? = null

	override suspend fun execute(context: Context?) = withContext(Dispatchers.Default) {
		val theFile = photo.file ?: kotlin.run {
			return@withContext
		}

		if (theFile.size < sizeLimitInBytes) {
			// Simple! -> There is already a good size to not harm our API!
			scaledPhoto = photo
			return@withContext
		}

		// The file needs to be scaled down (and this can be expensive).
		val bmPhoto = BitmapFactory.decodeFile(photo.file?.path) ?: return@withContext
		// Keeps the aspect ratio at the fixed width: 4000x3000 gives 3000 / 4000 * 1600 = 1200.
		val scaledHeight = bmPhoto.height.toFloat() / bmPhoto.width * maxPhotoWidth
		scaledPhoto = try {
			val scaledBmPhoto = Bitmap.createScaledBitmap(bmPhoto, maxPhotoWidth, scaledHeight.roundToInt(), false)
			// Overwrites the original file, so the returned photo is the same object pointing at
			// the rescaled JPEG.
			FileOutputStream(theFile).use { outputStream ->
				scaledBmPhoto.compress(Bitmap.CompressFormat.JPEG, defaultJPEGCompressionRate, outputStream)
				outputStream.flush()
			}
			photo
		} catch (e: Throwable) {
			null
		}
	}

	companion object {
		/**
		 * Everything above this limit gets scaled down.
		 */
		const val sizeLimitInBytes: Double = 7000000.0 // 7 Megas.

		/**
		 * Limit width for the photos in case they are too heavy.
		 */
		const val maxPhotoWidth = 1600

		const val defaultJPEGCompressionRate = 80
	}
}
