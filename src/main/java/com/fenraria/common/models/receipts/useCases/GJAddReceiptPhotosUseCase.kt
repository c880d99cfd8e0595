package com.fenraria.common.models.receipts.useCases

import android.util.Log

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.tracking.GJUserEventsTracker

internal fun GJAddReceiptPhotosUseCase.log(string: String) {
    Log.d(GJAddReceiptPhotosUseCase::class.simpleName, msg(string))
}

/**
 * Also reports a tracking event keyed by localId and remoteId. extraMessage, when given, replaces
 * the logged text in the event.
 */
internal fun GJAddReceiptPhotosUseCase.error(string: String, extraMessage: String? = null) {
    Log.e(GJAddReceiptPhotosUseCase::class.simpleName, msg(string))
    GJUserEventsTracker.track(
        "GJAddReceiptPhotosUseCase",
        GJMap.withKeyValue("signature", updatedReceipt.localId).add("id", updatedReceipt.remoteId).add("error", extraMessage ?: string)
    )
}

/**
 * Prefixes each line with the use case's uniqueTag so lines from concurrent runs can be told
 * apart.
 */
private fun GJAddReceiptPhotosUseCase.msg(string: String) = "${GJAddReceiptPhotosUseCase::class.simpleName} ($uniqueTag)> $string"
