/*
 * Feeds one screen the shared user info from the environment's data source through a mediator live
 * data that is built on that source, observed via wireObserver after the base wiring, and detached
 * again in onCleared.
 */
package com.fenraria.profile_feature.activities.waitingForMagicLink

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.UserInfo
import com.fenraria.common.viewModels.GJBaseViewModel
import com.fenraria.common.viewModels.addSourceAndPostValueOnChangeFrom

class ViewModel : GJBaseViewModel() {

    val userInfoLiveData: MediatorLiveData<UserInfo> = MediatorLiveData<UserInfo>().addSourceAndPostValueOnChangeFrom(
        GJEnvironment.userInfoDataSource.userInfoLiveData
    )

    override fun onCleared() {
        super.onCleared()
        // Removes the same source instance that the initializer added, so the mediator stops
        // following the shared user info once this view model is cleared.
        userInfoLiveData.removeSource(GJEnvironment.userInfoDataSource.userInfoLiveData)
    }

    fun wireObserver(
        lifecycleOwner: LifecycleOwner,
        onUserInfoChangeObserver: Observer<UserInfo>
    ) {
        super.wire(lifecycleOwner)
        userInfoLiveData.observe(lifecycleOwner, onUserInfoChangeObserver)
    }

}
