package com.fenraria.greenjinncoupons

import com.fenraria.common.GJBaseApplication
import com.fenraria.common.services.GJReceiptBackgroundSendingService
import com.fenraria.greenjinncoupons.activities.main.GJMainActivity

class GJApplication : GJBaseApplication() {

    override fun onCreate() {
        // Set these hooks before super.onCreate() so base-class startup can already read them.
        GJBaseApplication.kShowCouponResultCodeFromGJMainActivity = { GJMainActivity.kShowCouponResultCode }
        GJBaseApplication.kCouponToShowFromGJMainActivity = { "kCouponToShow" }

        super.onCreate()
    }

    override fun onTerminate() {
        super.onTerminate()
        GJReceiptBackgroundSendingService.rescheduleOneShotJob(this)
    }
}
