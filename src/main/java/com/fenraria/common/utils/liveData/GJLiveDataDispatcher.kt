package com.fenraria.common.utils.liveData

import androidx.lifecycle.MutableLiveData
import com.fenraria.common.utils.GJEventsDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Deprecated(message = "use MediatorLiveData, instead")
abstract class GJLiveDataDispatcher<T> : GJEventsDispatcher() {
    val liveData: MutableLiveData<T> = MutableLiveData()
    abstract suspend fun dataToDispatch(): T?

    override fun dispatchEventNowAsync() {
        super.dispatchEventNowAsync()
        // dataToDispatch runs on Dispatchers.Default, so postValue publishes its result. A null
        // result is posted as is.
        CoroutineScope(Dispatchers.Default).launch {
            liveData.postValue(dataToDispatch())
        }
    }
}
