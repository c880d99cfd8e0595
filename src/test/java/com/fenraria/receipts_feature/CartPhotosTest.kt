/*
 * Two Robolectric tests of the receipts feature, driven through ReceiptsHost and AppHost, where
 * each step waits by running the main looper until the screen shows what it expects. The first
 * test goes from the empty cart, to deleting a photo through GJShowPhotoActivity, to the
 * instant-app cart's checkout. The second taps the camera's add button twice and checks that the
 * counter stays at one.
 */
package com.fenraria.receipts_feature

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.DynamicFeatures
import com.fenraria.common.activities.camera.GJCameraActivity
import com.fenraria.common.activities.instantAppsCart.GJInstantAppsCart
import com.fenraria.common.components.GJHorizontalPhotosContainerLayout
import com.fenraria.greenjinncoupons.AppHost
import com.fenraria.greenjinncoupons.R
import com.fenraria.receipts_feature.activities.cart.GJReceiptsAwareCartActivity
import com.fenraria.receipts_feature.activities.showPhoto.GJShowPhotoActivity
import com.google.android.gms.instantapps.InstantApps
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CartPhotosTest {

    /** The empty cart, a photo opened in Cart mode and deleted, and the instant-app cart's install prompt. */
    @Test fun theCartShowsItsEmptyStateDeletesAPhotoAndOffersTheInstallWithItsCoupons() {
        val home = ReceiptsHost.home()
        val empty = ReceiptsHost.tab(home, R.id.menu_item_cart, GJReceiptsAwareCartActivity::class.java)
        AppHost.waitFor("the empty cart") { "Your cart is empty. Tap here to pick some coupons." in AppHost.texts(empty.window.decorView) }
        empty.finish()

        val cart = ReceiptsHost.cart(home, 2, "Wholemeal loaf")
        val container = cart.findViewById<GJHorizontalPhotosContainerLayout>(R.id.gj_layout_horizontal_photos_container)
        val list = container.findViewById<RecyclerView>(R.id.recycler_view)
        // childCount counts only the rows that have been laid out, so this waits for layout as
        // well as for the data.
        AppHost.waitFor("the two photos") { list.childCount >= 2 }
        ReceiptsHost.tap(list, 0)
        val photo = ReceiptsHost.follow(cart, GJShowPhotoActivity::class.java)
        photo.findViewById<View>(R.id.delete_btn).performClick()
        AppHost.waitFor("the deletion") { photo.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(photo).resultCode)
        // Robolectric does not pass a finished activity's result back to its caller, so the test
        // delivers RESULT_OK to the cart itself; the wait below depends on it.
        shadowOf(cart).receiveResult(photo.intent, Activity.RESULT_OK, null)
        AppHost.waitFor("one photo left") { container.photos.size == 1 }
        // Checks that the deletion also removed the file, leaving one file in the photos directory
        // to match the one photo on screen.
        assertEquals(1, File(cart.filesDir, "photos").list()!!.size)

        // The activity is built with no intent, so the coupon it shows cannot come from anything
        // passed to it.
        val instant = Robolectric.buildActivity(GJInstantAppsCart::class.java).setup().get()
        AppHost.waitFor("the instant cart's coupon") { "Wholemeal loaf" in AppHost.texts(instant.window.decorView) }
        instant.findViewById<View>(R.id.cart_checkout).performClick()
        val cartJson = InstantApps.lastPostInstallIntent!!.getStringExtra(DynamicFeatures.kJSONCartFromInstantApp)!!
        // The JSON itself is the assertion's message, so a failure shows what the cart held.
        assertTrue(cartJson, "102_10" in cartJson)
    }
}

@RunWith(RobolectricTestRunner::class)
class CameraAddTwiceTest {
    /** Add tapped twice while the photo is being saved keeps the photo once. */
    @Test fun addTappedTwiceKeepsThePhotoOnce() {
        val home = ReceiptsHost.home()
        ReceiptsHost.select(home, "Wholemeal loaf")
        val cart = ReceiptsHost.tab(home, R.id.menu_item_cart, GJReceiptsAwareCartActivity::class.java)
        cart.findViewById<View>(R.id.cart_checkout).performClick()
        val camera = ReceiptsHost.follow(cart, GJCameraActivity::class.java)
        AppHost.waitFor("the camera") { camera.findViewById<View>(R.id.take_picture).let { it.isShown && it.isEnabled } }
        camera.findViewById<View>(R.id.take_picture).performClick()
        AppHost.waitFor("the picture") { camera.findViewById<View>(R.id.add_picture).isShown }
        // Both clicks happen before the looper runs again, so the second lands while the first
        // photo is still being saved.
        repeat(2) { camera.findViewById<View>(R.id.add_picture).performClick() }
        // The take button showing again means the save has finished.
        AppHost.waitFor("the photo saved") { camera.findViewById<View>(R.id.take_picture).isShown }
        val counter = camera.findViewById<TextView>(R.id.counter)
        // The wait is expected to time out: the counter must stay "1" for three seconds, and
        // runCatching turns check's IllegalStateException into a failure result.
        assertTrue(runCatching { AppHost.waitFor("a second copy", 3) { counter.text != "1" } }.isFailure)
    }
}
