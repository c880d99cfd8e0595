/*
 * Logging helpers for GJLoadReceiptsUseCase that forward each message to GJLogger, tagging it with
 * GJReceipt as the subject and the receiver's runtime class as the operation.
 */
package com.fenraria.common.models.receipts.useCases

import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.utils.GJLogger

/**
 * Log
 */

internal fun GJLoadReceiptsUseCase.log (aMessage: String) =
    GJLogger.logOperationOn(GJReceipt::class.java, this::class.java, aMessage)
/**
 * Same tagging as log, but routed to GJLogger's error and success outputs.
 */
internal fun GJLoadReceiptsUseCase.error (aMessage: String) =
    GJLogger.errorInOperationOn(GJReceipt::class.java, this::class.java, aMessage)
internal fun GJLoadReceiptsUseCase.success (aMessage: String) =
    GJLogger.successInOperationOn(GJReceipt::class.java, this::class.java, aMessage)
/**
 * Hands the message block to GJLogger without invoking it here.
 */
internal fun GJLoadReceiptsUseCase.log (aMessageBlock: () -> String) =
    GJLogger.logOperationOnWithBlock(GJReceipt::class.java, this::class.java, aMessageBlock)
