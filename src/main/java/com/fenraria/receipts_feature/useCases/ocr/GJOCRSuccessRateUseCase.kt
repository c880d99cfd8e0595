/*
 * Runs OCR on a photo's local file and scores the recognized text against a set of criteria,
 * keeping one boolean per criterion. execute checks that the photo has a readable regular file and
 * runs GJOCRFromUriUseCase on it. It passes the text to Criterion.calculationBlockForCriterionMap
 * and stores each evaluated block in rawResult. result, checkedPhoto and isSuccessful rebuild
 * their values from rawResult on every access, so they reflect scores only after execute has run;
 * before that, result holds just the file-name entry.
 */
package com.fenraria.receipts_feature.useCases.ocr

import android.content.Context
import android.net.Uri
import android.util.Log

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.photos.GJPhoto
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.getSimpleNameObjectString
import com.fenraria.receipts_feature.models.GJOCRSuccessRateCheckedPhoto
import com.fenraria.receipts_feature.models.GJOCRSuccessRateResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GJOCRSuccessRateUseCase(private val photo: GJPhoto) : GJSuspendableUseCase() {
    /**
     * Filled only by execute; putAll merges, so running again overwrites criteria with the same
     * key.
     */
    private var rawResult: MutableMap<Criterion, Boolean> = mutableMapOf()

    /**
     * Keys are the criterion names plus one entry for the photo's file name without extension.
     */
    val result: GJOCRSuccessRateResult
        get() {
            return GJOCRSuccessRateResult(
                GJMap(rawResult.mapKeys { it.key.name })
                    .add(
                        "kPhotoFileNameWithoutExtension",
                        photo.fileNameWithoutExtension,
                    )
            )
        }

    /**
     * Embeds the current result map in the photo's own map under kOCRSuccessRateResult.
     */
    val checkedPhoto: GJOCRSuccessRateCheckedPhoto
        get() {
            return GJOCRSuccessRateCheckedPhoto(
                photo
                    .toMap
                    .add(GJOCRSuccessRateCheckedPhoto.kOCRSuccessRateResult, result.toMap)
            )
        }

    override val isSuccessful: Boolean
        get() = result.isSuccessful

    override suspend fun execute(context: Context?) {
        withContext(Dispatchers.Main) {
            val file = photo.file
            // An exception thrown by isFile counts as "not a file", and the early return leaves
            // rawResult unchanged.
            if (file == null || !file.runCatching { isFile }.getOrDefault(false)) {
                error("The provided ${Uri::class.java.getSimpleNameObjectString()} doesn't lead to a file.")
                return@withContext
            }
            // If the chained call does not yield a GJOCRFromUriUseCase, or it has no text, the
            // criteria are scored against an empty string.
            val testData = Criterion.calculationBlockForCriterionMap(
                stringFromOCR = (GJOCRFromUriUseCase(Uri.fromFile(file))
                    .chainableExecute(context) as? GJOCRFromUriUseCase)
                    ?.recognizedText ?: ""
            )
            // Each map value is a block, and it is invoked here to get that criterion's boolean.
            rawResult.putAll(testData.mapValues { it.value() })
        }
    }

    private fun log(string: String) {
        Log.d(
            GJOCRFromUriUseCase::class.simpleName,
            "${GJOCRFromUriUseCase::class.simpleName}> $string"
        )
    }

    /**
     * Both helpers use the OCR-from-URI class name as the tag and the message prefix.
     */
    private fun error(string: String) {
        Log.e(
            GJOCRFromUriUseCase::class.simpleName,
            "${GJOCRFromUriUseCase::class.simpleName}> $string"
        )
    }
}
