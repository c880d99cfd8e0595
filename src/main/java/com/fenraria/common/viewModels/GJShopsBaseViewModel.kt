/*
 * Mirrors the shared shop collection into a per-ViewModel MediatorLiveData. The source is attached
 * at construction and detached when the ViewModel is cleared, and wire lets a screen observe
 * changes for its lifecycle.
 */
package com.fenraria.common.viewModels

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import com.fenraria.common.models.shops.GJShop

open class GJShopsBaseViewModel : GJBaseViewModel() {

    val shopsLiveData = MediatorLiveData<Collection<GJShop>>()
    /**
     * Returns an empty set until a first value arrives.
     */
    val shops: Collection<GJShop> @MainThread get() = shopsLiveData.value ?: setOf()

    init {
        shopsLiveData.addSourceAndPostValueOnChangeFrom(GJShop.shopsLiveDataDispatcher.liveData)
    }

    override fun onCleared() {
        super.onCleared()
        shopsLiveData.removeSource(GJShop.shopsLiveDataDispatcher.liveData)
    }

    /**
     * LiveData calls the observer only while lifecycleOwner is at least started, and removes it
     * when the owner is destroyed.
     */
    open fun wire(lifecycleOwner: LifecycleOwner, onShopsChangeObserver: Observer<Collection<GJShop>>) {
        super.wire(lifecycleOwner)
        shopsLiveData.observe(lifecycleOwner, onShopsChangeObserver)
    }
}
