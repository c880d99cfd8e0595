/*
 * Logging helpers that execute uses to trace GJPrepareUseCase, sending messages to GJLogger tagged
 * with GJReceipt and the receiver's runtime class.
 */
package com.fenraria.common.models.receipts.useCases

import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.utils.GJLogger

/**
 * Log
 */

internal fun GJPrepareUseCase.log (aMessage: String) =
    GJLogger.logOperationOn(GJReceipt::class.java, this::class.java, aMessage)
internal fun GJPrepareUseCase.success (aMessage: String) =
    GJLogger.successInOperationOn(GJReceipt::class.java, this::class.java, aMessage)
/**
 * The block goes to GJLogger without being invoked here.
 */
internal fun GJPrepareUseCase.log (aMessageBlock: () -> String) =
    GJLogger.logOperationOnWithBlock(GJReceipt::class.java, this::class.java, aMessageBlock)
