/*
 * Drives the app's deep-link entry points end to end on Robolectric against AppHost.backend. It
 * covers four inputs: a shared link in a VIEW intent, a link opened in the browser and collected
 * when the app starts, a link the backend refuses, and a cart handed over by the instant app. Each
 * test publishes or builds its input, launches GJMainActivity through AppHost, then polls with
 * AppHost.waitFor until the home screen, the recorded requests or SharedPreferences show the
 * outcome. The private helpers read the bottom sheet's state, the coupon details text, the
 * showings kept in the "DeepLinks" preferences and the progress fragment.
 */
package com.fenraria.common.deeplinks

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.activities.nearme.GJNearMeActivity
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.withCouponId
import com.fenraria.common.onAppThreads
import com.fenraria.greenjinncoupons.AppHost
import com.fenraria.greenjinncoupons.R
import com.fenraria.greenjinncoupons.activities.main.GJMainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The links that open the app (JOBS.md A5), against the backend stand-in: each activates its campaign on home. */
@RunWith(RobolectricTestRunner::class)
class DeepLinksTest {

    @Test fun aSharedLinkActivatesItsCampaignAndNearMeShowsItsCoupons() {
        // publishSharedLink returns the link's uid, which link turns into the VIEW intent that
        // opens the app.
        val main = AppHost.launch(link(AppHost.backend.publishSharedLink(7))).get()
        // AppHost.started yields the intent main used to start GJNearMeActivity; the joined id
        // "201_30" it carries starts with the coupon id that withCouponId(201) later finds stored.
        val nearMe = AppHost.started(main, GJNearMeActivity::class.java)
        assertEquals(listOf("201_30"), nearMe.getStringArrayListExtra(GJNearMeActivity.kCouponsJoinedIdToShow))
        assertTrue("POST campaigns/use-shared-link" in AppHost.backend.requests())
        // onAppThreads runs the lookup on the app's threads and returns its result; a missing
        // coupon gives null and fails the equality.
        assertEquals("Mature cheddar 400g", onAppThreads("the activated coupon") { GJCoupon.withCouponId(201) }?.name)
    }

    @Test fun aTreasureLinkShowsItsCouponOnHomeNotTwiceInTenMinutes() {
        // The link opened in the browser: the app collects it from the stand-in by the device's fingerprint.
        val uid = AppHost.backend.publishSharedLink(9)
        // Records a browser visit for uid from the device's address, so the plain launch that
        // follows has something to collect through treasure/ip and treasure/collect-shared-link.
        AppHost.backend.visitSharedLink("127.0.0.1", uid)
        var main = AppHost.launch().get()
        AppHost.waitFor("the coupon on home") { showsYoghurt(main) }
        assertTrue(AppHost.backend.requests().containsAll(listOf("GET treasure/ip", "POST treasure/collect-shared-link", "POST campaigns/use-shared-link")))
        // The showing reaches preferences after the sheet opens, so the test waits for it instead
        // of reading at once; kept matches keys that contain uid anywhere.
        AppHost.waitFor("the showing kept") { kept(uid).isNotEmpty() }
        val shown = kept(uid)

        // Opened again from the browser within ten minutes: activated again, not shown again.
        AppHost.backend.visitSharedLink("127.0.0.1", uid)
        // Request count before the relaunch, so drop(asked) looks only at the requests this launch
        // made.
        val asked = AppHost.backend.requests().size
        main = AppHost.launch().get()
        // Waiting also for the progress fragment to be gone means the sheet check below runs after
        // the activation's on-screen work is over.
        AppHost.waitFor("the activation") { "POST campaigns/use-shared-link" in AppHost.backend.requests().drop(asked) && !busy(main) }
        // A fixed 1.5 s wall-clock pause: nothing signals that the sheet will stay hidden, so the
        // test gives it time to open if it were going to.
        val settled = System.currentTimeMillis() + 1500
        AppHost.waitFor("the home screen to settle") { System.currentTimeMillis() > settled }
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState(main))
        // Same keys and times as after the first showing: a second showing within ten minutes is
        // not recorded again.
        assertEquals(shown, kept(uid))

        // Ten minutes later it shows again.
        RuntimeEnvironment.getApplication().getSharedPreferences("DeepLinks", Context.MODE_PRIVATE).edit().apply {
            // Shifts each kept time back 600_001 ms, one millisecond more than ten minutes,
            // putting every showing outside the window; the cast fails the test if a value isn't
            // stored as a Long.
            shown.forEach { (key, time) -> putLong(key, time as Long - 600_001) }
        }.commit()
        AppHost.backend.visitSharedLink("127.0.0.1", uid)
        main = AppHost.launch().get()
        AppHost.waitFor("the coupon on home again") { showsYoghurt(main) }
    }

    @Test fun aRefusedLinkIsReportedAndTheUserToldWhy() {
        val uid = AppHost.backend.publishSharedLink(8)
        // The launch result is not kept: the test only waits for the dialog it raises.
        AppHost.launch(link(uid))
        AppHost.waitForDialog("This offer has expired.")
        // Compares the last feedback post minus user_id, whose value depends on the user created
        // for this run; reason carries the backend's refusal code.
        assertEquals(mapOf("link_uid" to uid, "is_app_clip_or_instant_app" to false, "reason" to "API_error_461"),
            AppHost.backend.posted("campaigns/feedback").last() - "user_id")
    }

    @Test fun theInstantAppsCartFillsTheCartOnHome() {
        // Shop 3 with two selected coupons; home reads this JSON from the kCartFromInstantApp
        // extra of the intent it starts with.
        val cart = """{"selectedCouponJoinedIdPerShopId":{"3":["101_10","102_10"]}}"""
        val main = AppHost.launchHome(Intent().putExtra("kCartFromInstantApp", cart))
        AppHost.waitFor("two coupons in the cart") {
            // The badge counts the cart's coupons; takeIf treats a hidden badge as absent, so a
            // stale number on it can't match.
            main.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).getBadge(R.id.menu_item_cart)?.takeIf { it.isVisible }?.number == 2
        }
        AppHost.waitFor("the cart kept") {
            // The cart is persisted as JSON under "GJCart2023"; comparing the array's string also
            // checks order, "101_10" before "102_10".
            JSONObject(AppHost.preferences("Cart").getString("GJCart2023", "{}")!!).optJSONObject("selectedCouponJoinedIdPerShopId")
                ?.optJSONArray("3")?.toString() == "[\"101_10\",\"102_10\"]"
        }
    }

    private fun link(uid: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.coupons.example/$uid"))

    private fun sheetState(main: GJMainActivity) = BottomSheetBehavior.from(main.findViewById<View>(R.id.view_bottom_sheet)).state

    /**
     * True only when the sheet is fully expanded and its coupon details contain the product name;
     * a collapsed or settling sheet doesn't count.
     */
    private fun showsYoghurt(main: GJMainActivity) =
        sheetState(main) == BottomSheetBehavior.STATE_EXPANDED && "Greek yoghurt 500g" in AppHost.texts(main.findViewById(R.id.gj_layout_coupon_details))

    /** The showings of [uid]'s coupons that DeepLinks keeps (SharedPreferences "DeepLinks"). */
    private fun kept(uid: String) = AppHost.preferences("DeepLinks").all.filterKeys { uid in it }

    /**
     * The progress fragment is looked up by GJBaseActivity.kProgress; while it is present, main
     * counts as busy.
     */
    private fun busy(main: GJMainActivity) = main.supportFragmentManager.findFragmentByTag(GJBaseActivity.kProgress) != null
}
