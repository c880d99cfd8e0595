/*
 * Merges three LiveData sources into one value computed by a suspend function on
 * Dispatchers.Default. Each source's observer stores that source's latest value in a field and
 * starts a fresh combine with all three cached values, cancelling the previous job. Only a job
 * that is still active when its result arrives posts that result. The sources are attached once in
 * init, the public addSource and removeSource are blocked, and removeObserves detaches all three.
 */
package com.fenraria.common.utils.liveData

import androidx.annotation.MainThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class Combined3LiveDataWithSuspendableCombine<T, K, X, S>(
    private val source1: LiveData<T?>,
    private val source2: LiveData<K?>,
    private val source3: LiveData<X?>,
    private val suspendableCombine: suspend (data1: T?, data2: K?, data3: X?) -> S?
) : MediatorLiveData<S?>() {

    /**
     * Latest value from each source, which stays null until that source first emits and is passed
     * to the combine as null.
     */
    private var data1: T? = null
    private var data2: K? = null
    private var data3: X? = null

    private var combineJob: Job? = null

    init {
        super.addSource(source1) {
            data1 = it
            invokeCombine(data1, data2, data3)
        }
        super.addSource(source2) {
            data2 = it
            invokeCombine(data1, data2, data3)
        }
        super.addSource(source3) {
            data3 = it
            invokeCombine(data1, data2, data3)
        }
    }

    private fun invokeCombine(data1: T?, data2: K?, data3: X?) {
        // The job is cancelled under the same lock as the isActive check below, so once it is
        // cancelled a stale job can no longer pass that check.
        synchronized(this) { combineJob?.cancel() }
        combineJob = CoroutineScope(Dispatchers.Default).launch {
            val result = suspendableCombine(data1, data2, data3)
            synchronized(this@Combined3LiveDataWithSuspendableCombine) {
                // Cancellation is cooperative, so a combine that never suspends still runs to the
                // end, and this check is what drops its stale result. postValue is used because
                // this code runs off the main thread.
                if (isActive) postValue(result)
            }
        }
    }

    @MainThread
    override fun <S : Any?> addSource(source: LiveData<S>, onChanged: Observer<in S>) {
        // Blocked so that no other sources can be added; the fixed sources are attached in init
        // through super.
        throw UnsupportedOperationException()
    }

    @MainThread
    override fun <T : Any?> removeSource(toRemote: LiveData<T>) {
        throw UnsupportedOperationException()
    }

    /**
     * Detaches all three sources, after which no new combine starts, although a combine that is
     * already running can still post.
     */
    fun removeObserves() {
        super.removeSource(source1)
        super.removeSource(source2)
        super.removeSource(source3)
    }
}
