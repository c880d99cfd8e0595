package com.fenraria.common.models.receipts.useCases

import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.utils.GJLogger

/**
 * Logs under GJReceipt with the runtime class of the use case. Only success stays private to this
 * file.
 */
internal fun GJInitAndAddPhotosForAllReceiptsAsyncUseCase.log(message: String) = GJLogger.logOperationOn(GJReceipt::class.java, javaClass, message)
internal fun GJInitAndAddPhotosForAllReceiptsAsyncUseCase.error(message: String) = GJLogger.errorInOperationOn(GJReceipt::class.java, javaClass, message)
private fun GJInitAndAddPhotosForAllReceiptsAsyncUseCase.success(message: String) = GJLogger.successInOperationOn(GJReceipt::class.java, javaClass, message)
internal fun GJInitAndAddPhotosForAllReceiptsAsyncUseCase.warning(message: String) = GJLogger.warningInOperationOn(GJReceipt::class.java, javaClass, message)
