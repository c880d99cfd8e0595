package com.fenraria.greenjinncoupons

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenraria.common.activities.GJMainBottomSheetLayout
import com.fenraria.common.activities.bannerWebView.BannerWebViewActivity
import com.fenraria.common.activities.inApp.GJInAppActivity
import com.fenraria.common.activities.storesMap.GJStoresMapActivity
import com.fenraria.common.layouts.GJBannersContainerLayout
import com.fenraria.common.layouts.GJCouponShareLayout
import com.fenraria.common.layouts.GJCouponsGridLayout
import com.fenraria.common.models.stores.GJStore
import com.fenraria.common.viewHolders.GJSelectableShopViewHolder
import com.fenraria.greenjinncoupons.activities.main.GJMainActivity
import com.fenraria.greenjinncoupons.activities.main.layouts.GJShopsHorizontalLayout
import com.fenraria.profile_feature.activities.profile.GJProfileActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home screen's jobs (JOBS.md B1, B4, B5), each from an app start against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {

    @Test fun selectingAShopShowsItsCouponsWithTheirTotalAndSearchNarrowsThem() {
        val main = AppHost.launchHome()
        // shopItem searches only the bar's laid-out children, so Waitrose must be on screen
        // without scrolling.
        shopItem(main, "Waitrose").performClick()
        // couponNames sorts the names, so the check does not depend on the grid's order.
        AppHost.waitFor("Waitrose's coupons") { couponNames(main) == listOf("Orange juice 1L") }
        assertEquals(listOf("£0.75"), AppHost.texts(main.findViewById(R.id.text_view_selected_shop_coupons_total_value)))
        // The selection is saved asynchronously, hence the wait; the preferences are read from the
        // file, and 2 is the id the test expects for Waitrose.
        AppHost.waitFor("the selected shop kept") { AppHost.preferences("SHARED_SETTINGS").getInt("selected_shop_id", -1) == 2 }

        shopItem(main, "Tesco").performClick()
        AppHost.waitFor("Tesco's coupons") { couponNames(main) == listOf("Semi-skimmed milk 2L", "Wholemeal loaf") }
        // No screen of the app types into the query (nothing sets it): the test sets it as a search field would.
        main.viewModel.searchQueryLiveData.value = "LOAF"
        // The upper-case query still finds "Wholemeal loaf", so the search has to ignore case.
        AppHost.waitFor("the search's coupons") { couponNames(main) == listOf("Wholemeal loaf") }
        // The total follows the narrowed list: Tesco's two coupons made £1.50 and the loaf alone
        // makes £1.00.
        assertEquals(listOf("£1.00"), AppHost.texts(main.findViewById(R.id.text_view_selected_shop_coupons_total_value)))
    }

    @Test fun togglingCouponsPutsThemInTheCartAndKeepsIt() {
        val main = AppHost.launchHome()
        // The bottom-end area toggles the coupon in the cart, while a click on the item itself
        // opens its details, as the info test shows.
        couponItem(main, "Semi-skimmed milk 2L").findViewById<View>(R.id.view_bottom_end_clickable_area).performClick()
        // cartCount reads the bottom navigation's cart badge, which counts as 0 while hidden.
        AppHost.waitFor("one coupon in the cart") { cartCount(main) == 1 }
        couponItem(main, "Wholemeal loaf").findViewById<View>(R.id.view_bottom_end_clickable_area).performClick()
        AppHost.waitFor("two coupons in the cart, shown selected") {
            cartCount(main) == 2 && couponItem(main, "Wholemeal loaf").findViewById<View>(R.id.card_view_selection_stroke).isShown
        }
        // 102_10 is the loaf's joined id, as the stores map's extra shows, so 101_10 is the milk;
        // keptCart sorts the ids before comparing.
        AppHost.waitFor("the cart kept") { keptCart() == listOf("101_10", "102_10") }

        couponItem(main, "Wholemeal loaf").findViewById<View>(R.id.view_bottom_end_clickable_area).performClick()
        AppHost.waitFor("one coupon left in the cart") { cartCount(main) == 1 }
        // After the loaf is toggled off, only the milk's id stays in the kept cart.
        AppHost.waitFor("the cart kept") { keptCart() == listOf("101_10") }
    }

    @Test fun aCouponsInfoShowsItsDetailsAndTheirMapOpensTheStoresMap() {
        val main = AppHost.launchHome()
        // A click on the whole item, not on a corner area, opens the details sheet in its
        // collapsed state.
        couponItem(main, "Wholemeal loaf").performClick()
        val sheet = main.findViewById<GJMainBottomSheetLayout>(R.id.gj_layout_main_bottom_sheet)
        AppHost.waitFor("the details sheet") { sheetState(main) == BottomSheetBehavior.STATE_COLLAPSED }
        assertTrue(AppHost.texts(sheet).containsAll(listOf("Wholemeal loaf", "800g", "-£1.00")))
        val map = sheet.findViewById<MapView>(R.id.view_map)
        var googleMap: GoogleMap? = null
        // getMapAsync delivers the GoogleMap through a callback, so the variable fills in later
        // and the wait below polls it.
        map.getMapAsync { googleMap = it }
        // The map shows the coupon's stores within its view, around the country's centre.
        AppHost.waitFor("the stores on the map") { googleMap?.markers?.map { (it.tag as GJStore).name } == listOf("Tesco Covent Garden") }

        // The map is tapped with a down and up touch at its centre rather than with performClick.
        tap(map)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(GJStoresMapActivity::class.java.name, started.component?.className)
        // The stores map gets the coupon's joined id under kJoinedId, 102_10 for the loaf.
        assertEquals("102_10", started.getStringExtra("kJoinedId"))
    }

    @Test fun aBannerOpensItsCouponOrItsPage() {
        val main = AppHost.launchHome()
        val banners = main.findViewById<GJBannersContainerLayout>(R.id.gj_layout_banners_container)
        // itemWithText scrolls the banner list item by item until one shows the text.
        AppHost.itemWithText(banners, "How cashback works").performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(BannerWebViewActivity::class.java.name, started.component?.className)
        val url = AppHost.backend.url + "assets/banner-right.png"
        assertEquals(url, started.getStringExtra("EXTRA_URL"))
        // The started intent is handed to a real BannerWebViewActivity to check that its WebView
        // loads exactly that URL.
        val page = Robolectric.buildActivity(BannerWebViewActivity::class.java, started).setup().get()
        assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        AppHost.itemWithText(banners, "New cashback on milk").performClick()
        // A coupon banner opens the details sheet expanded, unlike a tap on a grid item, which
        // leaves it collapsed.
        AppHost.waitFor("the milk coupon's details") { sheetState(main) == BottomSheetBehavior.STATE_EXPANDED }
        assertTrue("Semi-skimmed milk 2L" in AppHost.texts(main.findViewById(R.id.gj_layout_coupon_details)))
    }

    @Test fun sharingACouponShowsItsShareDialogThenTheShareSheet() {
        val main = AppHost.launchHome()
        // The top-end area of a coupon item opens its share dialog.
        couponItem(main, "Semi-skimmed milk 2L").findViewById<View>(R.id.view_top_end_clickable_area).performClick()
        var dialog: GJCouponShareLayout? = null
        AppHost.waitFor("the share dialog") {
            // The dialog fragment is found by its tag; until it is attached the cast yields null
            // and the wait keeps polling.
            dialog = (main.supportFragmentManager.findFragmentByTag(GJCouponShareLayout.Companion.GJContainerDialogFragment.tag)
                as? GJCouponShareLayout.Companion.GJContainerDialogFragment)?.layout
            dialog?.isShown == true
        }
        assertTrue(AppHost.texts(dialog).contains("Give a friend £1.50"))

        dialog!!.findViewById<View>(R.id.button).performClick()
        // The share button starts a chooser, which nextStartedActivity takes from the main
        // activity's queue.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The shared text is unwrapped from the chooser's EXTRA_INTENT and is used as the failure
        // message of both assertions below.
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The share must follow a request for campaign 7's shareable config.
        assertTrue(shared, AppHost.backend.requests().contains("GET campaigns/7/shareable-config"))
        assertTrue(shared, Regex("https://app\\.coupons\\.example/\\w+").containsMatchIn(shared))
    }

    @Test fun pullingToRefreshReloadsCouponsShopsBannersAndTheUser() {
        val main = AppHost.launchHome()
        val before = AppHost.backend.requests().size
        val grid = main.findViewById<GJCouponsGridLayout>(R.id.gj_layout_coupons_grid)
        // swipeRefreshLayout is nullable, and `!!` fails the test if the grid has none.
        swipeDown(grid.swipeRefreshLayout!!)
        AppHost.waitFor("the refresh to end") {
            val asked = AppHost.backend.requests().drop(before)
            // All four reloads must appear after the swipe, in any order, and the spinner must
            // have stopped before the wait ends.
            listOf("GET coupons?reason=manual", "GET shops", "GET banners", "GET user").all { it in asked } && grid.swipeRefreshLayout?.isRefreshing == false
        }
        // The layout stays enabled after the refresh, so it can be pulled again.
        assertTrue(grid.swipeRefreshLayout!!.isEnabled)
    }

    @Test fun theAvatarOpensTheProfile() {
        val main = AppHost.launchHome()
        main.findViewById<View>(R.id.imageView3).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(GJProfileActivity::class.java.name, started.component?.className)
    }

    @Test fun anOlderVersionIsAskedToUpdateRecommendedThenRequired() {
        try {
            // A four-part version is read as well as a three-part one.
            AppHost.backend.publishAppVersions(recommended = "3.2.0.1", required = "2.0.0")
            AppHost.launchHome()
            val recommended = AppHost.waitForDialog("Update available")
            // The negative button dismisses the recommendation and leaves the app usable.
            AppHost.press(recommended, DialogInterface.BUTTON_NEGATIVE)
            AppHost.waitFor("the dialog to close") { !recommended.isShowing }

            // With the required version raised to 3.3.0 the prompt becomes mandatory; launchHome
            // first closes the activity the previous launch left open.
            AppHost.backend.publishAppVersions(recommended = "3.3.0", required = "3.3.0")
            val main = AppHost.launchHome()
            AppHost.press(AppHost.waitForDialog("Update required"), DialogInterface.BUTTON_POSITIVE)
            // peekNextStartedActivity looks without consuming, so the following
            // nextStartedActivity still finds the store's page.
            AppHost.waitFor("the store's page") { shadowOf(main).peekNextStartedActivity() != null }
            assertEquals("https://play.google.com/store/apps/details?id=com.fenraria.greenjinncoupons", shadowOf(main).nextStartedActivity.dataString)
        } finally {
            AppHost.backend.publishAppVersions(recommended = "3.1.0", required = "2.0.0")
        }
    }

    @Test fun anInAppMessageOpensAndItsCallToActionShowsItsCoupon() {
        // The bundle goes in under the IN-APP extra; cta_coupon_id 101 is the milk coupon, whose
        // joined id in the cart is 101_10.
        val message = Bundle().apply {
            putString("type", "IN-APP")
            putString("header", "Milk is back")
            putString("text", "50p back on semi-skimmed milk")
            putString("cta_text", "Show me")
            putString("cta_coupon_id", "101")
        }
        val main = AppHost.launchHome(Intent().putExtra("IN-APP", message))
        // The message screen is started for a result, so it is queued among the activities started
        // for a result and not reached through nextStartedActivity.
        AppHost.waitFor("the in-app message") { shadowOf(main).peekNextStartedActivityForResult() != null }
        val started = shadowOf(main).nextStartedActivityForResult
        val inApp = Robolectric.buildActivity(GJInAppActivity::class.java, started.intent).setup().get()
        assertTrue(AppHost.texts(inApp.window.decorView).containsAll(listOf("Milk is back", "50p back on semi-skimmed milk", "Show me")))

        inApp.findViewById<View>(R.id.in_app_cta).performClick()
        assertTrue(inApp.isFinishing)
        // Robolectric does not deliver results by itself, so receiveResult hands the in-app
        // screen's result to the main activity, which then opens coupon 101's details.
        shadowOf(main).receiveResult(started.intent, shadowOf(inApp).resultCode, shadowOf(inApp).resultIntent)
        AppHost.waitFor("the coupon's details") { sheetState(main) == BottomSheetBehavior.STATE_EXPANDED }
        assertTrue("Semi-skimmed milk 2L" in AppHost.texts(main.findViewById(R.id.gj_layout_coupon_details)))
    }

    /**
     * Null while the grid has no coupons yet; sorted so the display order doesn't matter.
     */
    private fun couponNames(main: GJMainActivity) =
        main.findViewById<GJCouponsGridLayout>(R.id.gj_layout_coupons_grid).coupons?.map { it.name }?.sorted()

    /** The coupons the cart keeps (SharedPreferences "Cart") for Tesco, the selected shop. */
    private fun keptCart(): List<String> {
        // The cart is kept as JSON under the key GJCart2023, and the default "{}" stands for no
        // saved cart.
        val cart = JSONObject(AppHost.preferences("Cart").getString("GJCart2023", "{}")!!)
        // Selections are grouped per shop id, and "3" is the key the test expects for Tesco.
        val tesco = cart.getJSONObject("selectedCouponJoinedIdPerShopId").getJSONArray("3")
        return (0 until tesco.length()).map { tesco.getString(it) }.sorted()
    }

    /**
     * A badge that is absent or hidden counts as 0, so an empty cart reads 0.
     */
    private fun cartCount(main: GJMainActivity) =
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).getBadge(R.id.menu_item_cart)?.takeIf { it.isVisible }?.number ?: 0

    /**
     * The state comes from the BottomSheetBehavior attached to view_bottom_sheet.
     */
    private fun sheetState(main: GJMainActivity) = BottomSheetBehavior.from(main.findViewById<View>(R.id.view_bottom_sheet)).state

    /** The shop bar's item of [name] (the items show only the shops' pictures). */
    private fun shopItem(main: GJMainActivity, name: String): View {
        // Only laid-out children are searched, so a shop scrolled out of the bar makes first()
        // throw.
        val list = main.findViewById<GJShopsHorizontalLayout>(R.id.gj_layout_shops_horizontal).findViewById<RecyclerView>(R.id.recycler_view)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { (list.getChildViewHolder(it) as? GJSelectableShopViewHolder)?.shopItem?.name == name }
    }

    /** The grid's item that shows [name], scrolled into view. */
    private fun couponItem(main: GJMainActivity, name: String): View {
        // Coupons are looked up in the grid's own RecyclerView, which itemWithText scrolls until
        // the name shows.
        val list = main.findViewById<GJCouponsGridLayout>(R.id.gj_layout_coupons_grid).findViewById<RecyclerView>(R.id.recycler_view)
        return AppHost.itemWithText(list, name)
    }

    private fun tap(view: View) {
        val time = SystemClock.uptimeMillis()
        // Both events land on the view's centre, with the up event 50 ms after the down event.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.width / 2f, view.height / 2f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, view.width / 2f, view.height / 2f, 0))
        AppHost.waitFor("the tap") { true }
    }

    /** A finger pulls the list down from its top, as to refresh it. */
    private fun swipeDown(layout: SwipeRefreshLayout) {
        // The finger goes down 10 px below the top and moves 40 px at each of 20 steps, 10 ms
        // apart; at step 20 it reaches 10 + 20 × 40 = 810, where it lifts at 250 ms.
        val time = SystemClock.uptimeMillis()
        val x = layout.width / 2f
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10f, 0))
        for (step in 1..20) layout.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, x, 10f + step * 40f, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 250, MotionEvent.ACTION_UP, x, 810f, 0))
        // The layout refreshes when its spinner's animation ends (View.onAnimationEnd), which Robolectric's view
        // animations never call: end it as the next frames would.
        val spinner = (0 until layout.childCount).map { layout.getChildAt(it) }.first { it !is RecyclerView }
        // onAnimationEnd is protected in View, so reflection makes it accessible; the spinner is
        // the first child that isn't the RecyclerView.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }
}
