/*
 * Relays the shared GJCouponPreference.eventDispatcher.liveData to one screen through a
 * MediatorLiveData. wire attaches an observer bound to the given lifecycle.
 */
package com.fenraria.profile_feature.activities.couponPreferences

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import com.fenraria.common.models.couponPreferences.GJCouponPreference
import com.fenraria.common.models.couponPreferences.GJSelectableCouponPreference
import com.fenraria.common.viewModels.addSourceAndPostValueOnChangeFrom

class ViewModel : androidx.lifecycle.ViewModel() {

    val selectableCouponPreferences = MediatorLiveData<Collection<GJSelectableCouponPreference>>()
            .addSourceAndPostValueOnChangeFrom(GJCouponPreference.eventDispatcher.liveData)

    override fun onCleared() {

        super.onCleared()

        // The dispatcher is reached through the companion and shared by every instance. Removing
        // the source here stops this cleared view model from still being fed by it.
        selectableCouponPreferences.removeSource(GJCouponPreference.eventDispatcher.liveData)
    }

    fun wire(lifecycleOwner: LifecycleOwner, observer: Observer<Collection<GJSelectableCouponPreference>>) {

        selectableCouponPreferences.observe(lifecycleOwner, observer)
    }
}
