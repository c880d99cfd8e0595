package com.fenraria.common.models.receipts.useCases

import android.content.Context
import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.models.receipts.suspendableAllSequence
import com.fenraria.common.useCase.GJSuspendableUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * @description
 * - Verification of the cached receipts:
 *   - fetches all cached receipts
 *   - evaluates whether these receipts are valid:
 *     - no receipt => invalid
 *     - some receipts => valid
 *   - if they are not, calls to load usecase and waits for receipts to be loaded
 *   - then initializes and adds the photos for all receipts
 */
internal class GJPrepareUseCase : GJSuspendableUseCase () {
    private var mIsSuccessful: Boolean = false

    override val isSuccessful: Boolean get() = mIsSuccessful

    override suspend fun execute(context: Context?) {
        // All steps run on the Default dispatcher, whichever dispatcher the caller is on.
        withContext(Dispatchers.Default) {
            log("Checking if there are some receipts cached locally. START.")
            val cachedReceipts = GJReceipt.suspendableAllSequence().toSet()

            // A single cached receipt is enough to skip the server load.
            if (isLocalCacheValid(cachedReceipts)) {
                success("The cached receipts are valid (${cachedReceipts.size})! Avoid API calls.)")
            } else {
                log("Going to trigger a load of Receipts from server (reason: The local receipts are NOT valid!)")
                val loadReceiptsCase = GJLoadReceiptsUseCase("The local receipts are NOT valid!")
                loadReceiptsCase.execute()
            }
            // Runs in both branches, so photos are set up for cached receipts too.
            val loadPhotos = GJInitAndAddPhotosForAllReceiptsAsyncUseCase()
            loadPhotos.execute(context)
            // Set only after every step returns; an exception here leaves it false.
            mIsSuccessful = true
            success("END.")
        }
    }

    companion object {
        /**
         * Only checks for at least one receipt; an empty collection means invalid.
         */
        internal fun isLocalCacheValid(receipts: Collection<GJReceipt>): Boolean {
            return receipts.isNotEmpty()
        }
    }

}
