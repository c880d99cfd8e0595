/*
 * MediatorLiveData helpers that forward a source's values, optionally copying the source's current
 * value at once when called on the main thread.
 */
@file:JvmName("GJBaseViewModelKt")

package com.fenraria.common.viewModels

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

fun <T> MediatorLiveData<T>.addSourceAndPostValueOnChangeFrom(liveData: LiveData<out T?>): MediatorLiveData<T> {
    addSource(liveData) {
        // postValue hands the value to the main thread asynchronously, so of several quick posts
        // only the latest may be delivered.
        postValue(it)
    }
    return this
}

fun <T> MediatorLiveData<T>.addSourceAndForceCollectionFrom(liveData: LiveData<T>): MediatorLiveData<T> {
    forceCollectionFrom(liveData)
    addSourceAndPostValueOnChangeFrom(liveData)
    return this
}

/**
 * Off the main thread nothing is copied, and the mediator waits for the source's next emission.
 */
fun <T> MediatorLiveData<T>.forceCollectionFrom(source: LiveData<T>) {
    // The value can only be set synchronously on the main thread
    if (Looper.myLooper() != Looper.getMainLooper()) {
        return
    }

    this.value = source.value
}
