/*
 * Logging helpers that tag each message with GJReceipt and the caller's runtime class, at plain,
 * error and success levels.
 */
package com.fenraria.common.models.receipts.useCases

import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.utils.GJLogger

internal fun GJReceiptCreationUseCase.log(message: String) = GJLogger.logOperationOn(GJReceipt::class.java, this::class.java, message)

/**
 * Only logs; unlike the standard library's error, it does not throw.
 */
internal fun GJReceiptCreationUseCase.error(message: String) = GJLogger.errorInOperationOn(GJReceipt::class.java, this::class.java, message)

internal fun GJReceiptCreationUseCase.success(message: String) = GJLogger.successInOperationOn(GJReceipt::class.java, this::class.java, message)
