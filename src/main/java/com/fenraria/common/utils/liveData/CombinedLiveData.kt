/*
 * Merges two LiveData sources into one value computed synchronously. Each source's observer stores
 * its latest value and recomputes the combine from both cached values. So the combine runs on
 * every emission, and it gets null for a source that has not emitted yet. Extra sources are
 * blocked, and removeObserves detaches both sources.
 */
package com.fenraria.common.utils.liveData

import androidx.annotation.MainThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

class CombinedLiveData<T, K, S>(
    private val source1: LiveData<T?>,
    private val source2: LiveData<K?>,
    private val combine: (data1: T?, data2: K?) -> S?
) : MediatorLiveData<S>() {

    private var data1: T? = null
    private var data2: K? = null

    init {
        super.addSource(source1) {
            data1 = it
            value = combine(data1, data2)
        }
        super.addSource(source2) {
            data2 = it
            value = combine(data1, data2)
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
