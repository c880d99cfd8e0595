/*
 * Clears the shared image loader's memory cache and bitmap pool. It records whether the clear ran,
 * so isSuccessful can be read after execute.
 */
package com.fenraria.common.useCase

import android.content.Context
import android.util.Log
import com.fenraria.common.network.GJNetwork
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GJCoilClearUseCase :
    GJSuspendableUseCase() {
    private var mIsSuccessful = false
    override suspend fun execute(context: Context?) = withContext(preferredDispatcher){
        // A missing context or application context only logs and leaves the use case marked
        // unsuccessful.
        if (context?.applicationContext == null) {
            Log.d("GJCoilClearUseCase",
                "This UseCase requires a ${Context::class.java} object which is not null"
            )
            return@withContext
        }
        GJNetwork.defaultImageLoader.memoryCache.clear()
        GJNetwork.defaultImageLoader.bitmapPool.clear()
        mIsSuccessful = true
    }

    override val isSuccessful: Boolean get() {
        return mIsSuccessful
    }

    /**
     * Overriding this makes execute's withContext run the clearing on the main thread.
     */
    override val preferredDispatcher: CoroutineDispatcher get() {
        return Dispatchers.Main
    }
}
