package com.fenraria.common.utils.liveData

import androidx.lifecycle.MutableLiveData
import com.fenraria.common.utils.GJEventsDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Deprecated(message = "use MediatorLiveData, instead")
abstract class GJLiveDataDispatcher<T> : GJEventsDispatcher() {
    val liveData: MutableLiveData<T> = MutableLiveData()
    private val dispatchMutex = Mutex()
    abstract suspend fun dataToDispatch(): T?

    override fun dispatchEventNowAsync() {
        super.dispatchEventNowAsync()
        // dataToDispatch runs on Dispatchers.Default, so postValue publishes its result. A null
        // result is posted as is. One at a time, so the last one posted read the latest data.
        CoroutineScope(Dispatchers.Default).launch {
            dispatchMutex.withLock {
                liveData.postValue(dataToDispatch())
            }
        }
    }
}
