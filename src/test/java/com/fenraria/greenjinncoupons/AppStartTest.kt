package com.fenraria.greenjinncoupons

import com.fenraria.common.GJEnvironment
import com.fenraria.common.layouts.GJCouponsGridLayout
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.suspendableDeleteAll
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.onAppThreads
import com.fenraria.common.startAsRestrictedUser
import com.fenraria.profile_feature.activities.tutorial.GJTutorialActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test fun theFirstStartMakesARestrictedUserShowsTheTutorialAndTheSelectedShopsCoupons() {
        val main = AppHost.launchHome()

        assertEquals(GJUserCredentials.Type.Restricted, GJUserCredentials.current?.type)
        val user = AppHost.backend.userOf(GJEnvironment.sessionProvider.sessionId!!.value)!!
        // single() fails the test if the record holds zero or several users, so the restricted
        // start must create exactly one.
        assertEquals("", (user["user"] as List<Map<*, *>>).single()["email"])
        // nextStartedActivity takes the first intent the main activity started, so the tutorial
        // has to be the first screen it opened.
        assertEquals(GJTutorialActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertEquals("Tesco", main.viewModel.selectedShop?.name)
        assertEquals(setOf("Semi-skimmed milk 2L", "Wholemeal loaf"),
            main.findViewById<GJCouponsGridLayout>(R.id.gj_layout_coupons_grid).coupons!!.map { it.name }.toSet())
        // The total shows once the screen has taken the start's data, which may come after the grid's coupons.
        AppHost.waitFor("the coupons' total") { AppHost.texts(main.findViewById(R.id.text_view_selected_shop_coupons_total_value)) == listOf("£1.50") }
        // The banners container's visible texts are searched, so a banner counts only once it is
        // shown.
        assertTrue(AppHost.texts(main.findViewById(R.id.gj_layout_banners_container)).contains("New cashback on milk"))
    }
}

@RunWith(RobolectricTestRunner::class)
class StoredCouponWithNoExpiryTest {
    /** A stored available coupon with no expiry date counts as expired at start. */
    @Test fun aStoredCouponWithNoExpiryDateAsksForCouponsBecauseOfTime() {
        startAsRestrictedUser()
        // Deleting every stored coupon first leaves the one written next as the only coupon the
        // start can see.
        onAppThreads("a coupon with no expiry date") {
            GJCoupon.suspendableDeleteAll()
            // The key joins coupon_id and campaign_id with an underscore, the same form the cart
            // uses, such as 101_10.
            GJCollectionsManager.suspendableCreateOrUpdate(mapOf("9_9" to GJCoupon(GJMap(mapOf("coupon_id" to 9, "campaign_id" to 9, "status" to "AVAILABLE")))))
        }
        // The request count taken here marks where this run's requests begin; drop(before) then
        // ignores the ones the restricted start made.
        val before = AppHost.backend.requests().size
        // The start's coupon preparation runs directly, with no activity, so no launch adds
        // requests of its own.
        onAppThreads("the start's coupons") { GJCoupon.Companion.InstantiatedUseCases.prepareUseCase.execute(RuntimeEnvironment.getApplication()) }
        assertTrue("GET coupons?reason=no_valid_coupons_because_time" in AppHost.backend.requests().drop(before))
    }
}
