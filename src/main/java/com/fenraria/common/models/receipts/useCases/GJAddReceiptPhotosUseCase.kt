/*
 * Uploads a receipt's pending photos to storage through their preauthorized PUT URLs and checks
 * each upload. The run first fetches the remote receipt to match each photo with an already
 * uploaded link. It then resizes the photos that are not yet uploaded, and performAddCall uploads
 * each one with retries. Each upload is checked by comparing the Etag and size against a one-byte
 * GET. Photos that pass are marked uploaded in updatedReceipt under a mutex, and onReceiptUpdate
 * receives every new version. When all photos are marked, the server is told the receipt's photos
 * are complete; isSuccessful needs both steps to succeed.
 */
package com.fenraria.common.models.receipts.useCases

import android.util.Log

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.tracking.GJUserEventsTracker
import android.content.Context
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.persistence.doAND
import com.fenraria.common.models.photos.GJPhoto
import com.fenraria.common.models.photos.GJReceiptPhoto
import com.fenraria.common.models.receipts.GJInitialisedReceipt
import com.fenraria.common.models.receipts.havingEnoughPreauthorizedUrls
import com.fenraria.common.network.GJNetwork
import com.fenraria.common.network.extensions.safeIsSuccessful
import com.fenraria.common.network.extensions.toURLOrNull
import com.fenraria.common.useCase.GJEnforceSizeUseCase
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.getAsOrdinal
import com.fenraria.common.utils.getSimpleNameObjectString
import com.fenraria.common.utils.pmap
import com.fenraria.common.utils.retryCatching
import com.fenraria.common.utils.size
import com.fenraria.common.utils.toSingularOrPlural
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import ru.gildor.coroutines.okhttp.await
import java.io.File
import kotlin.random.Random

internal fun GJAddReceiptPhotosUseCase.log(string: String) {
    Log.d(GJAddReceiptPhotosUseCase::class.simpleName, msg(string))
}

/**
 * Besides the error log, every error is tracked with the receipt's localId and remoteId;
 * extraMessage, when given, replaces the logged text in the tracked event.
 */
internal fun GJAddReceiptPhotosUseCase.error(string: String, extraMessage: String? = null) {
    Log.e(GJAddReceiptPhotosUseCase::class.simpleName, msg(string))
    GJUserEventsTracker.track(
        "GJAddReceiptPhotosUseCase",
        GJMap.withKeyValue("signature", updatedReceipt.localId).add("id", updatedReceipt.remoteId).add("error", extraMessage ?: string)
    )
}

/**
 * Log lines are prefixed with uniqueTag, the receipt's localId, so lines from concurrent runs for
 * different receipts can be told apart.
 */
private fun GJAddReceiptPhotosUseCase.msg(string: String) = "${GJAddReceiptPhotosUseCase::class.simpleName} ($uniqueTag)> $string"

internal class GJAddReceiptPhotosUseCase(
    private val initialisedReceipt: GJInitialisedReceipt,
    private val onReceiptUpdate: suspend (GJInitialisedReceipt) -> Unit
) : GJSuspendableUseCase() {

    val uniqueTag = initialisedReceipt.localId

    companion object {
        /**
         * The non-null assertion relies on "image/jpeg" always parsing as a media type.
         */
        private val jpgMediaType by lazy { "image/jpeg".toMediaTypeOrNull()!! }
    }

    /**
     * These are the photos to upload of the receipt as given, which is the list the URLs were
     * placed on before this use case was built.
     */
    private val photosToAdd = initialisedReceipt.photosToUpload
    /**
     * Replaced by a new copy each time a photo is confirmed uploaded; it is the receipt that both
     * the final check and onReceiptUpdate see.
     */
    var updatedReceipt = initialisedReceipt.clone()
        private set

    private var mIsSuccessful = false
    override val isSuccessful: Boolean get() = mIsSuccessful

    override suspend fun execute(context: Context?) {
        log("START")
        if (initialisedReceipt.isInitialisationNeeded) {
            log("The receipt ($initialisedReceipt) is NOT initialized.")
            mIsSuccessful = false
            error("FAIL.", "The receipt ($initialisedReceipt) is NOT initialized.")
            return
        }

        // When this check is true the run ends with a tracked failure and no uploads are made.
        if (initialisedReceipt.havingEnoughPreauthorizedUrls) {
            log("The receipt ($initialisedReceipt) has NOT enough preauthorizedUrls.")
            mIsSuccessful = false
            error("FAIL.", "The receipt ($initialisedReceipt) has NOT enough preauthorizedUrls.")
            return
        }

        val receiptService = GJEnvironment.receiptService

        // The remote receipt is fetched only when remoteId's string value parses as a Long; a
        // non-numeric id, a null id or a thrown call all give null here.
        val remoteReceiptResponse = runCatching {
            initialisedReceipt.remoteId?.let {
                it.stringValue?.toLongOrNull()?.let { id ->
                    receiptService.getReceipt(id)
                }
            }
        }.getOrNull()

        // A null response, body or photo list gives no uploaded links, and photo sources that do
        // not parse as URLs are dropped.
        val uploadedLinks = remoteReceiptResponse?.body()?.receipt?.photos?.mapNotNull { photo ->
            photo.source.toURLOrNull
        } ?: emptyList()

        // Each photo is matched by URL path only, so query strings are ignored; for example, a PUT
        // URL for host/r/abc.jpg?sig=1 matches an uploaded source host/r/abc.jpg?x=2, while a
        // photo with no match maps to null.
        val mapPhotoToCorrespondingPreauthorizedUrl = photosToAdd
            .associateWith { it.preauthorizedUrl?.toURLOrNull?.path }
            .mapValues { (_, path) ->
                uploadedLinks.firstOrNull { it.path == path }
            }

        // Photos already marked uploaded are skipped; the rest are resized by
        // GJEnforceSizeUseCase, and only results that come back as that type with a non-null
        // scaledPhoto go on.
        val adaptedPhotosToUpload = photosToAdd
            .filterNot { it.isUploaded }
            .map { GJEnforceSizeUseCase(it) }
            .pmap { it.chainableExecute(context) }

        // store the scaled pictures
        val augmentedPhotos = adaptedPhotosToUpload
            .filterIsInstance<GJEnforceSizeUseCase>()
            .mapNotNull { it.scaledPhoto }
            .map {
                // The map is keyed by the photos from photosToAdd, so the lookup finds a link only
                // when the scaled photo equals one of those keys; otherwise the GET URL is null.
                val preauthorizedUrlGet = mapPhotoToCorrespondingPreauthorizedUrl[it]?.toString()

                GJReceiptPhoto(
                    it.toMap.add(
                        "kPreauthorizedUrlGet",
                        preauthorizedUrlGet
                    )
                )
            }

        log("Going to upload ${augmentedPhotos.size.toSingularOrPlural(GJPhoto::class.java)} for $initialisedReceipt")

        // A failure inside performAddCall is only logged and leaves that photo unmarked, which the
        // check below then catches.
        augmentedPhotos.pmap { performAddCall(it) }

        log("All photos are handled which means all the upload was tried at least one time for all of them.")
        // Every photo of updatedReceipt must be marked uploaded, including photos uploaded in
        // earlier runs; one unmarked photo ends the run with mIsSuccessful still false.
        val areMarkedAsUploaded = updatedReceipt.photos.map { it.isUploaded }.doAND()
        if (!areMarkedAsUploaded) {
            error("At least one pictured failed in the upload. Closing the useCase for now with a fail.")
            return
        }

        log("All the photos are marked as uploaded.")
        // The server is told only when remoteId exists and is valid; otherwise notifyToServer is
        // false and the run fails even though every photo was uploaded.
        val notifyToServer = updatedReceipt.remoteId?.let { receiptId ->
            if (receiptId.isIdValid) {
                // Up to 3 attempts; the predicate asks for another try while the response is not
                // successful.
                val response = retryCatching(3, block = {
                    receiptService.allPhotosUploaded(receiptId.value)
                }) { result, _ ->
                    !result.safeIsSuccessful
                }
                response.safeIsSuccessful
            } else {
                false
            }
        } ?: false

        val mentionedIdentifier =
            initialisedReceipt.remoteId?.value?.toString() ?: "NO REMOTE ID"

        if (notifyToServer) {
            log("Notified to the server that all the photos are sent for the receipt with $mentionedIdentifier as remote id")
        } else {
            error(
                "the call to notify that all picture for the receipt with $mentionedIdentifier as remote id has FAILED"
            )
        }

        // areMarkedAsUploaded is always true by this point, so the result depends on the server
        // notification.
        mIsSuccessful = areMarkedAsUploaded && notifyToServer
    }

    private val mutex = Mutex()

    /**
     * Runs on the IO dispatcher because it reads a local file and makes blocking-style network
     * calls.
     */
    private suspend fun performAddCall(preAdditionPhoto: GJReceiptPhoto): Unit = withContext(Dispatchers.IO) {
        val url = preAdditionPhoto.preauthorizedUrl
        // A photo without a PUT URL is skipped without being marked, so the run as a whole will
        // fail.
        if (url == null) {
            error("Missing url to upload to S3")
            return@withContext
        }

        log("Going to Upload a photo...")

        val file = File(preAdditionPhoto.source)
        if (!file.exists()) {
            error("The file ${file.absolutePath} doesn't exist.")
            return@withContext
        }

        // The whole file is sent as the PUT body with the JPEG media type set.
        val request = Request.Builder()
            .method(
                "PUT",
                body = file.asRequestBody(jpgMediaType)
            )
            .url(url)
            .build()

        // Up to 10 attempts; each failed attempt tracks its ordinal and the response's code,
        // message and body, and the predicate asks for a retry while the upload is not successful.
        val uploadResponse = retryCatching(10, block = {
            GJNetwork.s3HttpClient.newCall(request).await()
        }) { response, attempt ->
            val success = response?.isSuccessful ?: false
            if (!success) {
                val errorMessage =
                    "The ${attempt.getAsOrdinal()}try to upload FAILED for the $preAdditionPhoto"
                val errorFile =
                    "S3 UPLOAD FAILED for the $preAdditionPhoto - Response Code -> ${response?.code} - Message -> ${response?.message} - Body -> ${response?.body?.string()}"
                error(errorMessage, errorFile)
            }
            // retry while the upload is not successful
            !success
        }

        // Success is read before the response is closed; only its headers are used after this
        // point.
        val isUploaded = uploadResponse?.isSuccessful ?: false
        uploadResponse?.close()
        if (!isUploaded) {
            error("upload a $preAdditionPhoto FAILED")
            return@withContext
        }

        // The GET asks only for byte 0, so the reply carries the stored object's Etag and total
        // size in its headers without downloading the image.
        val etagCheckUrlGet = preAdditionPhoto.preauthorizedUrlGet?.toURLOrNull
        val getRequest = etagCheckUrlGet?.let {
            Request.Builder()
                .get()
                .header("Range", "bytes=0-0")
                .url(it)
                .build()
        }
        // A missing GET URL or a thrown call leaves this null, which makes the Etag check below
        // fail.
        val getEtagResponse = runCatching {
            getRequest?.let {
                GJNetwork.s3HttpClient.newCall(it).await()
            }
        }.getOrNull()

        getEtagResponse?.close()
        val etag = getEtagResponse?.headers?.get("Etag")
        // The photo counts as uploaded only when the stored Etag exists and equals the Etag
        // returned by the PUT.
        if (etag == null || etag != uploadResponse?.header("Etag")) {
            error("upload a $preAdditionPhoto FAILED because the Etags are different.")
            return@withContext
        }

        // The total size is the part after the slash in Content-Range; for "bytes 0-0/245731" this
        // gives 245731.0, which must equal the local file's size.
        val uploadedSize = getEtagResponse
            ?.headers
            ?.get("Content-Range")
            ?.split("/")
            ?.lastOrNull()
            ?.toDoubleOrNull()

        if (uploadedSize != file.size) {
            error("upload a $preAdditionPhoto FAILED because the file size didn't match after upload.")
            return@withContext
        }

        log("UPLOADED a photo")

        log("Going to wait for turn to submit the update to the updatedReceipt ${GJInitialisedReceipt::class.java.getSimpleNameObjectString()}")
        // Holding the lock while calling onReceiptUpdate also means each receipt version is handed
        // to the callback in the same order it replaced updatedReceipt.
        mutex.withLock {
            // uploads run in parallel, so the updates of updatedReceipt are serialised
            updatedReceipt.copyByReplacing(
                GJReceiptPhoto(
                    preAdditionPhoto.toMap.add(
                        "is_uploaded",
                        isUploaded
                    ).add(
                        "receipt_local_id",
                        initialisedReceipt.localId
                    ).add(
                        "id",
                        Random.nextInt()
                    ).add(
                        "file_name_without_extension",
                        preAdditionPhoto.fileNameWithoutExtension.toString()
                    )
                )
            )?.also {
                // Only a non-null copy is stored and passed on; when copyByReplacing gives null,
                // the photo stays unmarked in updatedReceipt.
                updatedReceipt = it
                onReceiptUpdate(it)
            }
        }
    }
}
