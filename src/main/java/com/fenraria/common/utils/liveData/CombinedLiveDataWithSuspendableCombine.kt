/*
 * Merges two LiveData sources into a value computed by a suspend function on Dispatchers.Default.
 * Each emission caches the source's value and starts a new combine tagged with a generation
 * number. A result is posted only if no later combine has started, so a slow, older result cannot
 * overwrite a newer one. Sources are attached in init, and the public addSource and removeSource
 * are blocked.
 */
package com.fenraria.common.utils.liveData

import androidx.annotation.MainThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CombinedLiveDataWithSuspendableCombine<T, K, S>(
    private val source1: LiveData<T?>,
    private val source2: LiveData<K?>,
    private val suspendableCombine: suspend (data1: T?, data2: K?) -> S?
) : MediatorLiveData<S?>() {

    private var data1: T? = null
    private var data2: K? = null
    /**
     * Counts combine requests; both the increment and the comparison happen under generationLock.
     */
    private var generation = 0
    private val generationLock = Any()

    init {
        super.addSource(source1) {
            data1 = it
            invokeCombine(data1, data2)
        }
        super.addSource(source2) {
            data2 = it
            invokeCombine(data1, data2)
        }
    }

    private fun invokeCombine(data1: T?, data2: K?) {
        val current = synchronized(generationLock) { ++generation }
        CoroutineScope(Dispatchers.Default).launch {
            val result = suspendableCombine(data1, data2)
            synchronized(generationLock) {
                // For example, request 1 takes current 1 and request 2 raises generation to 2.
                // When request 1 finishes, 1 is not equal to 2, so its result is dropped.
                if (current == generation) postValue(result)
            }
        }
    }

    @MainThread
    override fun <S : Any?> addSource(source: LiveData<S>, onChanged: Observer<in S>) {
        throw UnsupportedOperationException()
    }

    @MainThread
    override fun <T : Any?> removeSource(toRemote: LiveData<T>) {
        throw UnsupportedOperationException()
    }

    fun removeObserves() {
        super.removeSource(source1)
        super.removeSource(source2)
    }
}
