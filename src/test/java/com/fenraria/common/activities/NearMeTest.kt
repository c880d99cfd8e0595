/*
 * Drives Near me and the stores map under Robolectric. Each UI test launches home, builds the next
 * activity from what home started, and checks the map's markers. It then taps, drags or clicks,
 * and each check goes through AppHost.waitFor with a condition. The helpers get a MapView's
 * GoogleMap, read markers by the GJStore in their tag, and send raw touch events. One test checks
 * coupon availability and store ordering with no UI.
 */
package com.fenraria.common.activities

import android.Manifest
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.R
import com.fenraria.common.activities.nearme.GJNearMeActivity
import com.fenraria.common.activities.storesMap.GJStoresMapActivity
import com.fenraria.common.layouts.GJCouponShareLayout.Companion.GJContainerDialogFragment
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.stores.GJStore
import com.fenraria.common.models.stores.closestStoreTo
import com.fenraria.common.viewHolders.GJNearMeSelectableShopViewHolder
import com.fenraria.common.viewHolders.GJSelectableNearMeGroupShopViewHolder
import com.fenraria.greenjinncoupons.AppHost
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Near me and the stores map (JOBS.md B2, B3), from the app's start against the backend stand-in's stores. */
@RunWith(RobolectricTestRunner::class)
class NearMeTest {
    /**
     * Sorted, as markerNames sorts, so the order the markers load in doesn't matter.
     */
    private val nearLondon = listOf("Sainsbury's Holborn", "Tesco Covent Garden", "Waitrose Marylebone")

    /**
     * One path through a store: a marker tap shows its coupons. A coupon's bottom-end area adds it
     * to the cart, the item itself opens its details, and its top-end area opens sharing.
     */
    @Test fun nearMeShowsTheStoresAndAStoreListsItsCouponsForTheCartDetailsAndSharing() {
        val nearMe = openNearMe()
        val map = googleMap(nearMe.storesMapLayout.findViewById(R.id.view_map))
        // Play services' location is absent here: the location client fails, and the camera frames the country's
        // default place (London) with the three stores nearest to it.
        AppHost.waitFor("the stores near London") { markerNames(map) == nearLondon }
        // Near me asks for fine location alone, in one request.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(nearMe).lastRequestedPermission.requestedPermissions.toList())

        tapMarker(nearMe.storesMapLayout.findViewById(R.id.view_map), map, "Tesco Covent Garden")
        val details = nearMe.bottomSheetLayout.storeDetailLayout
        AppHost.waitFor("the store's coupons") {
            details.coupons?.map { it.name } == listOf("Semi-skimmed milk 2L", "Wholemeal loaf") && AppHost.texts(details).firstOrNull() == "Tesco Covent Garden"
        }
        // The longitude is compared exactly, so the camera must end on the store's own coordinate.
        AppHost.waitFor("the camera on the store") { map.cameraPosition.target.longitude == -0.1234 }

        val grid = details.gridLayout.findViewById<RecyclerView>(R.id.recycler_view)
        AppHost.itemWithText(grid, "Wholemeal loaf").findViewById<View>(R.id.view_bottom_end_clickable_area).performClick()
        AppHost.waitFor("the loaf in the cart, from Near me") {
            // The cart is read from the "Cart" preferences under "GJCart2023", as "{}" when
            // absent, so the check sees what was stored. Shop "3" must list exactly one joined id,
            // "102_10", and that id's origin must be "NearMe".
            val cart = JSONObject(AppHost.preferences("Cart").getString("GJCart2023", "{}")!!)
            cart.optJSONObject("selectedCouponJoinedIdPerShopId")?.optJSONArray("3")?.toString() == "[\"102_10\"]" &&
                cart.getJSONObject("selectionOriginCouponJoinedId").getString("102_10") == "NearMe"
        }

        AppHost.itemWithText(grid, "Wholemeal loaf").performClick()
        AppHost.waitFor("the loaf's details") { "Buy any 800g wholemeal loaf." in AppHost.texts(nearMe.findViewById(R.id.gj_layout_coupon_detail_bottom_sheet)) }

        // The top-end area, unlike the bottom-end one, opens the share dialog, found by its
        // fragment tag.
        AppHost.itemWithText(grid, "Semi-skimmed milk 2L").findViewById<View>(R.id.view_top_end_clickable_area).performClick()
        AppHost.waitFor("the share dialog") {
            val dialog = nearMe.supportFragmentManager.findFragmentByTag(GJContainerDialogFragment.tag) as? GJContainerDialogFragment
            "Give a friend £1.50" in AppHost.texts(dialog?.layout)
        }
    }

    /**
     * A shop tap narrows the markers to its stores, and a second tap restores them. A drag then
     * moves the camera, and recenter must bring back the exact position framed before.
     */
    @Test fun aShopNarrowsTheMarkersUntilTappedAgainAndRecenterFramesThemAgain() {
        val nearMe = openNearMe()
        val mapView = nearMe.storesMapLayout.findViewById<MapView>(R.id.view_map)
        val map = googleMap(mapView)
        AppHost.waitFor("the stores near London") { markerNames(map) == nearLondon }
        shopItem(nearMe, "Iceland").performClick()
        AppHost.waitFor("Iceland's store alone") { markerNames(map) == listOf("Iceland Brixton") }
        shopItem(nearMe, "Iceland").performClick()
        AppHost.waitFor("all stores again") { markerNames(map) == nearLondon }

        val framed = map.cameraPosition
        // Any drag will do: the assertion only needs the camera to differ from the framed one.
        touch(mapView, 100, 100, 400, 300)
        assertNotEquals(framed, map.cameraPosition)
        nearMe.findViewById<View>(R.id.recenter_button).performClick()
        AppHost.waitFor("the stores framed again") { map.cameraPosition == framed }
    }

    @Test fun aGroupFromMoreShopsShowsItsStoresWithTheirOwnCoupons() {
        val nearMe = openNearMe()
        val map = googleMap(nearMe.storesMapLayout.findViewById(R.id.view_map))
        AppHost.waitFor("the stores near London") { markerNames(map) == nearLondon }
        val shops = nearMe.horizontalNearMeShopsLayout.findViewById<RecyclerView>(R.id.recycler_view)
        // Takes the last child whose holder is not a group holder or has no group item, and treats
        // it as the entry to the other groups.
        children(shops).last { (shops.getChildViewHolder(it) as? GJSelectableNearMeGroupShopViewHolder)?.groupItem == null }.performClick()
        val groups = nearMe.shopsVerticalLayout.findViewById<RecyclerView>(R.id.recycler_view)
        AppHost.waitFor("the other groups") { nearMe.shopsVerticalLayout.isShown && groups.childCount > 0 }
        // A hard cast: every laid-out child of this list must be a group holder, or the test
        // throws.
        children(groups).first { (groups.getChildViewHolder(it) as GJSelectableNearMeGroupShopViewHolder).groupItem?.title == "local" }.performClick()
        AppHost.waitFor("the local shops' stores") { markerNames(map) == listOf("Corner Grocer Hackney", "Farm Market Greenwich") }

        tapMarker(nearMe.storesMapLayout.findViewById(R.id.view_map), map, "Corner Grocer Hackney")
        AppHost.waitFor("its coupon") { nearMe.bottomSheetLayout.storeDetailLayout.coupons?.map { it.name } == listOf("Free-range eggs") }
    }

    @Test fun theStoresMapOfACouponShowsItsStoresAsTheMapMoves() {
        val main = AppHost.launchHome()
        val home = main.findViewById<View>(R.id.gj_layout_coupons_grid).findViewById<RecyclerView>(R.id.recycler_view)
        AppHost.itemWithText(home, "Wholemeal loaf").performClick()
        val detailsMap = main.findViewById<View>(R.id.gj_layout_main_bottom_sheet).findViewById<MapView>(R.id.view_map)
        AppHost.waitFor("the coupon's store on its map") { detailsMap.isShown && markerNames(googleMap(detailsMap)) == listOf("Tesco Covent Garden") }
        // A tap at the map's centre opens the stores map, and the coupon's joined id travels in
        // the kJoinedId extra.
        touch(detailsMap, detailsMap.width / 2, detailsMap.height / 2)
        val opened = Robolectric.buildActivity(GJStoresMapActivity::class.java, AppHost.started(main, GJStoresMapActivity::class.java)).setup().get()
        assertEquals("102_10", opened.intent.getStringExtra(GJStoresMapActivity.kJoinedId))

        val mapView = opened.findViewById<MapView>(R.id.view_map)
        val map = googleMap(mapView)
        // The camera frames London and the loaf's nearest store; Sainsbury's Holborn, close by, has no loaf.
        AppHost.waitFor("the nearest Tesco") { markerNames(map) == listOf("Tesco Covent Garden") }
        // The point is first made a screen pixel under the current camera, so the drag below can
        // bring it to the centre.
        val islington = map.projection.toScreenLocation(LatLng(51.5362, -0.1033))
        // Dragging that point to the centre moves the camera onto it, and the second store must
        // then load.
        touch(mapView, islington.x, islington.y, mapView.width / 2, mapView.height / 2)
        AppHost.waitFor("the other Tesco") { markerNames(map) == listOf("Tesco Covent Garden", "Tesco Islington") }
    }

    /**
     * Pure model checks against five stores with shop ids 1 to 5, then the nearest-first ordering
     * of closestStoreTo.
     */
    @Test fun aCouponIsAvailableInItsCustomStoresAndInAllStoresOfItsFlaggedChains() {
        AppHost.startProcess()
        fun store(id: Long, shopId: Int, lat: Double, lng: Double) = GJStore(GJMap(mapOf("id" to id, "name" to "$id", "shop_id" to shopId, "lat" to lat, "lng" to lng)))
        val holborn = store(1001, 1, 51.5174, -0.118)
        val marylebone = store(2001, 2, 51.5194, -0.152)
        val coventGarden = store(3001, 3, 51.5118, -0.1234)
        val brixton = store(4001, 4, 51.4613, -0.1156)
        val hackney = store(5001, 5, 51.545, -0.0553)
        val stores = listOf(holborn, marylebone, coventGarden, brixton, hackney)
        fun coupon(vararg fields: Pair<String, Any>) = GJCoupon(GJMap(mapOf("coupon_id" to 1, "campaign_id" to 1, *fields)))

        // Chain flags select whole shops: this pair keeps the shop_id 2 and 4 stores, whatever
        // their store ids.
        assertEquals(listOf(marylebone, brixton), stores.filter(coupon("available_in_all_waitrose" to true, "available_in_all_iceland" to true)::isAvailableIn))
        assertEquals(listOf(holborn, coventGarden), stores.filter(coupon("available_in_all_sainsbury" to true, "available_in_all_tesco" to true)::isAvailableIn))
        // custom_stores is a comma list of store ids with spaces allowed: "3001, 5001" keeps
        // exactly those two.
        assertEquals(listOf(coventGarden, hackney), stores.filter(coupon("custom_stores" to "3001, 5001")::isAvailableIn))
        // Listing every shop id in "shops" keeps none, so that field alone makes no store
        // available.
        assertTrue(stores.none(coupon("shops" to "1,2,3,4,5")::isAvailableIn))

        // The camera frames the stores nearest to where the user is, nearest first.
        assertEquals(listOf(coventGarden, holborn, marylebone), runBlocking { stores.closestStoreTo(LatLng(51.508056, -0.128056), 3).toList() })
    }

    /**
     * Robolectric doesn't launch started activities itself, so the activity is built from what
     * AppHost.started returns for main.
     */
    private fun openNearMe(): GJNearMeActivity {
        val main = AppHost.launchHome()
        main.findViewById<View>(R.id.menu_item_nearme).performClick()
        return Robolectric.buildActivity(GJNearMeActivity::class.java, AppHost.started(main, GJNearMeActivity::class.java)).setup().get()
    }

    /**
     * getMapAsync hands the map to a callback, so the local is filled later, and the wait covers
     * that.
     */
    private fun googleMap(view: MapView): GoogleMap {
        var map: GoogleMap? = null
        view.getMapAsync { map = it }
        AppHost.waitFor("the map") { map != null }
        return map!!
    }

    /** The stores that the map's markers stand for, by name: markers come in the order their pins load. */
    private fun markerNames(map: GoogleMap) = map.markers.map { (it.tag as GJStore).name }.sorted()

    /** Taps a marker's pin, which stands above its place. */
    private fun tapMarker(view: MapView, map: GoogleMap, store: String) {
        // toScreenLocation turns the marker's position into a pixel under the current camera.
        val at = map.projection.toScreenLocation(map.markers.first { (it.tag as GJStore).name == store }.position)
        // A marker at (200, 500) is tapped at (200, 496).
        touch(view, at.x, at.y - 4)
    }

    /** A finger touches the view at (x, y) and lifts at (toX, toY): a tap, or a drag. */
    private fun touch(view: View, x: Int, y: Int, toX: Int = x, toY: Int = y) {
        // All events share one downTime. A move is sent only for a drag, at +30 ms, and the up at
        // +50 ms lands on the end point, so a tap goes down and up at one spot.
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0))
        if (toX != x || toY != y) view.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_MOVE, toX.toFloat(), toY.toFloat(), 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, toX.toFloat(), toY.toFloat(), 0))
        // The condition is true from the start.
        AppHost.waitFor("the touch") { true }
    }

    /**
     * Only the children laid out at that moment, not every adapter item.
     */
    private fun children(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    /**
     * as? skips group holders; first throws when no laid-out shop item has that name.
     */
    private fun shopItem(nearMe: GJNearMeActivity, name: String): View {
        val list = nearMe.horizontalNearMeShopsLayout.findViewById<RecyclerView>(R.id.recycler_view)
        return children(list).first { (list.getChildViewHolder(it) as? GJNearMeSelectableShopViewHolder)?.shopItem?.name == name }
    }
}
