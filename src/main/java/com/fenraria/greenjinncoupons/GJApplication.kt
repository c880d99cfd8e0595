package com.fenraria.greenjinncoupons

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.fenraria.common.GJBaseApplication
import com.fenraria.common.services.GJReceiptBackgroundSendingService
import com.fenraria.greenjinncoupons.activities.main.GJMainActivity

class GJApplication : GJBaseApplication() {

    override fun onCreate() {
        // Set these hooks before super.onCreate() so base-class startup can already read them.
        GJBaseApplication.kShowCouponResultCodeFromGJMainActivity = { GJMainActivity.kShowCouponResultCode }
        GJBaseApplication.kCouponToShowFromGJMainActivity = { "kCouponToShow" }

        super.onCreate()
        // onTerminate never runs on a device, so the job is also rescheduled whenever the app goes to
        // the background; not here, where a process started to run the job would cancel it.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) {
                GJReceiptBackgroundSendingService.rescheduleOneShotJob(this@GJApplication)
            }
        })
    }

    override fun onTerminate() {
        super.onTerminate()
        GJReceiptBackgroundSendingService.rescheduleOneShotJob(this)
    }
}
