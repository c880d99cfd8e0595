/*
 * Logging helpers that append the use case's unique tag to each message, plus reading and writing
 * the initialisation stats, which are stored as JSON under a single shared-preferences key.
 */
@file:JvmName("GJReceiptInitialisationUseCaseKt")

package com.fenraria.common.models.receipts.useCases

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.utils.GJLogger

/**
 * The tag is the receipt's local id in parentheses, so each log line can be matched to its
 * receipt.
 */
internal infix fun GJReceiptInitialisationUseCase.error(string: String) = GJLogger.errorInOperationOn(GJReceipt::class.java, this::class.java, string + "($uniqueTag)")
internal infix fun GJReceiptInitialisationUseCase.success(string: String) = GJLogger.successInOperationOn(GJReceipt::class.java, this::class.java, string.toString() + "($uniqueTag)")
internal infix fun GJReceiptInitialisationUseCase.log(string: String) = GJLogger.logOperationOn(GJReceipt::class.java, this::class.java, string + "($uniqueTag)")

/**
 * When nothing is stored yet, the empty stats' JSON is the default, so the first read starts from
 * empty stats.
 */
fun GJReceiptInitialisationUseCaseStats.Companion.read(): GJReceiptInitialisationUseCaseStats {
    val string = GJReceiptInitialisationUseCaseStats.sharedPreferences
        .getString(GJReceiptInitialisationUseCaseStats.key, GJReceiptInitialisationUseCaseStats.empty.toMap.json)
    val map = GJMap(string)
    return GJReceiptInitialisationUseCaseStats(map)
}

/**
 * apply() updates memory at once and writes to disk in the background, reporting no failure.
 */
fun GJReceiptInitialisationUseCaseStats.write() {
    GJReceiptInitialisationUseCaseStats.sharedPreferences
        .edit()
        .putString(GJReceiptInitialisationUseCaseStats.key, toMap.json)
        .apply()
}
