/*
 * Runs ML Kit Latin text recognition on the image behind a Uri on Dispatchers.Default and keeps
 * the text for the caller to read after execute. The steps run in order: check the context, check
 * the Uri, build an InputImage, process it under a timeout, then store the text. Failures are
 * logged and leave recognizedText empty instead of throwing, so isSuccessful is the only outcome
 * signal.
 */
package com.fenraria.receipts_feature.useCases.ocr

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.getSimpleNameObjectString
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class GJOCRFromUriUseCase(private val uri: Uri?) : GJSuspendableUseCase() {

    /**
     * Stays empty until execute stores the OCR output, and every failure path leaves it empty,
     * which makes isSuccessful false.
     */
    var recognizedText: String = ""
        private set

    var wasTheTimeOutFired: Boolean = false
        private set

    private val hasRecognizedText: Boolean
        get() {
            return (recognizedText.isNotEmpty())
        }

    /**
     * Any non-empty text counts as success, even whitespace.
     */
    override val isSuccessful: Boolean get() = hasRecognizedText

    override suspend fun execute(context: Context?) = withContext(Dispatchers.Default) {
        /** -1- Validating the context */
        if (context == null) {
            // This calls the private error below, which only logs, so the explicit return is what
            // stops execution.
            error("This useCase requires a valid Context object")
            return@withContext
        }
        /** -2- Validating the URI */
        val fileFromPhotoUri = File(uri.toString())
        val weCanAccessTheURIAsAFile = runCatching { fileFromPhotoUri.isFile }.getOrDefault(true)
        if (weCanAccessTheURIAsAFile) {
            error("The provided ${Uri::class.java.getSimpleNameObjectString()} doesn't lead to a file.")
            return@withContext
        }

        /** -3- Creating the InputImage for API */
        // Uses the URI as is when it has the file scheme, otherwise builds a file URI from the path.
        val fileUri = uri?.takeIf { it.scheme == "file" } ?: Uri.fromFile(fileFromPhotoUri)
        // If building the image throws, its message is logged and image becomes null.
        val imageRunCatching = runCatching { InputImage.fromFilePath(context, fileUri) }
            .also { it.exceptionOrNull()?.let { exception -> error(exception.message) } }
        val image = imageRunCatching.getOrNull()

        /** -4- Initializing the OCR using Google MLKit */
        val result = image?.let { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(it) }
        // The timeout is 30,000 ms. When image is null, result is null and the !! throws inside
        // runCatching, so that case also ends with empty text.
        val runCatchingVisionText = runCatching { withTimeout(maxDuration) { result!!.await() }.text }
            .also {
                val exception = it.exceptionOrNull()
                // Only a timeout gets its own log line, and every other failure falls silently to
                // the empty default below.
                when (exception) {
                    is TimeoutCancellationException -> {
                        error("No text was recognized because timeout.")
                    }
                }
            }

        val returnedText: String = runCatchingVisionText.getOrDefault("")
        recognizedText = returnedText

        /** -5- Return the MLKit text */
        if (!isSuccessful) {
            error("No text was recognized.")
            return@withContext
        }
        log("Recognized text is: \"${returnedText.take(10)}...\"")
    }

    private fun log(string: String) {
        Log.d(
            // For logcat filter.
            GJOCRFromUriUseCase::class.simpleName,
            "${GJOCRFromUriUseCase::class.simpleName}> $string"
        )
    }

    /**
     * As a member, this shadows Kotlin's top-level error, so it logs at error level and never
     * throws.
     */
    private fun error(string: String?) {
        Log.e(
            // For logcat filter.
            GJOCRFromUriUseCase::class.simpleName,
            "${GJOCRFromUriUseCase::class.simpleName}> $string"
        )
    }

    companion object {
        private val maxDuration: Long = TimeUnit.SECONDS.toMillis(30)
    }
}
