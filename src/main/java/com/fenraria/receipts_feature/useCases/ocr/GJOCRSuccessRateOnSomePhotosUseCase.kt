/*
 * Runs OCR over several photos, merges the texts and scores them against Criterion rules to decide
 * overall success. Each photo path that is an existing file becomes a GJOCRFromUriUseCase, and the
 * distinct texts are joined with newlines. Each criterion is then evaluated on that text, and the
 * trust percentages of the criteria that hold are summed against a threshold.
 */
package com.fenraria.receipts_feature.useCases.ocr

import android.content.Context
import android.net.Uri
import com.fenraria.common.models.photos.GJPhoto
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.pmap
import java.io.File

class GJOCRSuccessRateOnSomePhotosUseCase(private val photos: Collection<GJPhoto>) : GJSuspendableUseCase() {

    private var mIsSuccessful: Boolean = false
    private var mResult: MutableMap<Criterion, Boolean> = mutableMapOf()
    val result: Map<Criterion, Boolean> get() = mResult
    override val isSuccessful: Boolean get() = mIsSuccessful

    override suspend fun execute(context: Context?) {
        // Prepare the photo source File(s) and create subtasks with them.
        val photoFileSources = photos.map { File(it.source) }
        // Photos whose source is not an existing regular file are dropped without notice.
        val filteredFileSources = photoFileSources.filter { it.isFile }
        val sources = filteredFileSources.map { Uri.fromFile(it) }
        val subtasks = sources.map { GJOCRFromUriUseCase(it) }

        // Run and combine the subtask results.
        val executedTasks = subtasks.pmap { it.chainableExecute(context = context) }
        val ocrSubtasks = executedTasks.filterIsInstance<GJOCRFromUriUseCase>()
        // The set removes duplicate texts, so failed subtasks add at most one empty string.
        val allResultTexts = ocrSubtasks.map { it.recognizedText }.toSet()
        val combinedText = allResultTexts.joinToString("\n") { it }

        // Calculate the Criteria.
        val criteriaResult = Criterion.calculationBlockForCriterionMap(combinedText)
        val criterionComputedResult = criteriaResult.mapValues { it.value() }
        mResult.putAll(criterionComputedResult)

        // Calculate the overall success rate.
        val result: Boolean = mResult
            .mapValues { if (it.value) it.key.trustPercentage else 0 }
            .values
            .sum() > Criterion.thresholdTrustPercentage
        mIsSuccessful = result
    }
}
