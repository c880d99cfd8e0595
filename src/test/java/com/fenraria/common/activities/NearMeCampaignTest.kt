package com.fenraria.common.activities

import android.content.Intent
import android.net.Uri
import com.fenraria.common.R
import com.fenraria.common.activities.nearme.GJNearMeActivity
import com.fenraria.greenjinncoupons.AppHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Near me opened by a campaign's activation (JOBS.md B2): its own class, as the activation changes the user's coupons. */
@RunWith(RobolectricTestRunner::class)
class NearMeCampaignTest {

    @Test fun anActivatedCampaignOpensTheNearestStoreWithItsCouponAndShowsTheCoupon() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.coupons.example/" + AppHost.backend.publishSharedLink(7)))
        val main = AppHost.launch(link).get()
        val nearMe = Robolectric.buildActivity(GJNearMeActivity::class.java, AppHost.started(main, GJNearMeActivity::class.java)).setup().get()
        // The cheddar is in every Sainsbury's and Tesco; Tesco Covent Garden is the nearest to London's centre.
        AppHost.waitFor("the nearest store with the cheddar, and the cheddar's details") {
            nearMe.bottomSheetLayout.storeDetailLayout.store?.name == "Tesco Covent Garden" &&
                "Buy a 400g block of mature cheddar." in AppHost.texts(nearMe.findViewById(R.id.gj_layout_coupon_detail_bottom_sheet))
        }
    }
}
