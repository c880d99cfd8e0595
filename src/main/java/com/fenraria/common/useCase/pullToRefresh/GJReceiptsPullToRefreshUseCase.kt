/*
 * Refreshes receipt data for a pull-to-refresh. On the use case's preferred dispatcher, it first
 * runs photo initialisation for all receipts and a user-info refresh through pmap. Once pmap
 * returns, it loads the receipts with the stored reason. Success is reported only when both the
 * photo step and the load succeed; the user-info refresh has no effect on it.
 */
package com.fenraria.common.useCase.pullToRefresh

import android.content.Context
import android.util.Log

import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.receipts.useCases.GJInitAndAddPhotosForAllReceiptsAsyncUseCase
import com.fenraria.common.models.receipts.useCases.GJLoadReceiptsUseCase
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.getSimpleNameObjectString
import com.fenraria.common.utils.pmap

import kotlinx.coroutines.withContext

class GJReceiptsPullToRefreshUseCase(reason: String? = null): GJSuspendableUseCase() {

    /**
     * Stays false until execute reaches its final assignment, so a throw in any step leaves it
     * false.
     */
    private var mIsSuccessful: Boolean = false

    private val reason: String

    init {
        // A null reason falls back to a name-based default; the result is passed on to the receipt
        // load.
        this.reason = reason
            ?: "${GJReceiptsPullToRefreshUseCase::class.simpleName}>.execute()"
    }

    override val isSuccessful: Boolean
        get() = mIsSuccessful

    override suspend fun execute(context: Context?) {
        withContext(this.preferredDispatcher) {
            log("Going to start START...")
            // Set inside a pmap lambda and read after pmap returns; it stays false if that lambda
            // does not complete.
            var isInitAndAddPhotosForAllReceiptsAsyncUseCaseSuccessful: Boolean = false
            log("going to execute some operations that could run together...")
            // Independent operations, run in parallel before the receipts are loaded
            setOf<suspend () -> Unit>(
                {
                    val initAndAddPhotosUseCase: GJInitAndAddPhotosForAllReceiptsAsyncUseCase = GJInitAndAddPhotosForAllReceiptsAsyncUseCase()
                    isInitAndAddPhotosForAllReceiptsAsyncUseCaseSuccessful = initAndAddPhotosUseCase.chainableExecute(context).isSuccessful
                },{
                    GJEnvironment.userInfoDataSource.refresh()
                }
            ).pmap<suspend () -> Unit, Unit> {
                it()
            }
            log("going to execute a ${GJLoadReceiptsUseCase::class.java.getSimpleNameObjectString()}...")
            val loadReceiptsUseCase: GJLoadReceiptsUseCase = GJLoadReceiptsUseCase(reason)
            val isLoadReceiptsUseCaseSuccessful: Boolean = loadReceiptsUseCase.chainableExecute(context).isSuccessful
            // For example, photos succeeding but the load failing gives false.
            mIsSuccessful = isInitAndAddPhotosForAllReceiptsAsyncUseCaseSuccessful && isLoadReceiptsUseCaseSuccessful
            log("END!")
        }
    }

    private fun log(string: String) {
        Log.d("${GJReceiptsPullToRefreshUseCase::class.simpleName}", "${GJReceiptsPullToRefreshUseCase::class.simpleName}> $string")
    }
}
