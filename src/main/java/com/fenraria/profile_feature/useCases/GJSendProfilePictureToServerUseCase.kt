/*
 * Uploads an image file as the user's profile picture. execute needs a GJBaseActivity context and
 * an existing regular file; otherwise it returns with isSuccessful false and no UI shown. It
 * decodes the file, rotates the bitmap by its EXIF orientation, and sends it Base64-encoded
 * through the user service while the progress indicator is shown. It then stores the outcome in
 * isSuccessful and errorMessageFromAPI.
 */
package com.fenraria.profile_feature.useCases

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import com.fenraria.common.GJEnvironment
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.activities.camera.asExifInterfaceOrientationAppliedTo
import com.fenraria.common.network.extensions.safeIsSuccessful
import com.fenraria.common.network.requests.GJUpdateUserImageRequest
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.exifInterface
import com.fenraria.common.utils.toBase64String
import com.fenraria.common.utils.uri
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GJSendProfilePictureToServerUseCase(private val imageFile: File?) : GJSuspendableUseCase() {
    private var mIsSuccessful: Boolean = false
    var errorMessageFromAPI: String? = null
        private set

    override val isSuccessful: Boolean get() = mIsSuccessful

    override suspend fun execute(context: Context?) {
        withContext(preferredDispatcher) {
            val activity = context as? GJBaseActivity ?: return@withContext
            val file = imageFile?.takeIf { it.exists() && it.isFile } ?: return@withContext
            activity.showProgressIndicator()

            // The image is only decoded when the file can be exposed through a uri
            val bitmap = file.uri?.let { uri ->
                activity.applicationContext.revokeUriPermission(
                    uri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                // Decode errors become null, and a null bitmap is still sent, as a request with a
                // null image string.
                runCatching { BitmapFactory.decodeFile(file.path) }.getOrNull()
            }.let {
                // When the file has no EXIF data, or the orientation call yields null, the bitmap
                // is used as decoded.
                file.exifInterface?.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED
                )?.asExifInterfaceOrientationAppliedTo(it) ?: it
            }

            val userService = GJEnvironment.userService
            // Exceptions from encoding or from the call give a null response, which makes
            // isSuccessful false.
            val response = runCatching {
                val requestBody = GJUpdateUserImageRequest(bitmap?.toBase64String)
                userService.updateUserImage(requestBody)
            }.getOrNull()

            activity.hideProgressIndicator()
            mIsSuccessful =
                response.safeIsSuccessful && response?.body()?.meta?.error == null
            errorMessageFromAPI = response?.body()?.meta?.error?.message
            // This runs after failures too, so cached user info is reloaded either way.
            GJEnvironment.userInfoDataSource.refresh()
        }
    }

    /**
     * Main keeps the progress indicator calls on the main thread.
     */
    override val preferredDispatcher: CoroutineDispatcher
        get() = Dispatchers.Main
}
