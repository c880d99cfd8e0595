package com.fenraria.receipts_feature

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.activities.GJBottomNavigationBaseActivity
import com.fenraria.common.activities.camera.GJCameraActivity
import com.fenraria.common.layouts.GJCouponsGridLayout
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.dataSources.cart.GJCart
import com.fenraria.greenjinncoupons.AppHost
import com.fenraria.greenjinncoupons.R
import com.fenraria.greenjinncoupons.activities.main.GJMainActivity
import com.fenraria.profile_feature.useCases.magicLink.GJMagicLinkRequestUseCase
import com.fenraria.receipts_feature.activities.cart.GJReceiptsAwareCartActivity
import com.fenraria.receipts_feature.activities.receipts.GJReceiptsActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the receipts tests do as the user would: log in, pick coupons on home, open screens, take photos. */
object ReceiptsHost {

    /** The app's magic-link login: the app asks the backend to mail the link, then home is opened with it. */
    fun logIn(from: GJBaseActivity, email: String) {
        var sent: Boolean? = null
        GJMagicLinkRequestUseCase(email).executeAsync(from) { sent = it }
        AppHost.waitFor("the magic link") { sent != null }
        Robolectric.buildActivity(GJMainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(AppHost.backend.magicLink(email)))).setup()
        AppHost.waitFor("the login") { GJUserCredentials.current?.type?.isFullUser == true }
    }

    /** Home, for a user with a verified [email] (none: the restricted user of a first start). */
    fun home(email: String? = null): GJMainActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val home = AppHost.launchHome()
        email?.let { logIn(home, it) }
        return home
    }

    /** Taps each named coupon's selection area on home, scrolling the grid to it. */
    fun select(home: GJMainActivity, vararg names: String) = names.forEach { name ->
        val before = GJCart.liveData.value!!.size
        val list = home.findViewById<GJCouponsGridLayout>(R.id.gj_layout_coupons_grid).findViewById<RecyclerView>(R.id.recycler_view)
        AppHost.itemWithText(list, name).findViewById<View>(R.id.view_bottom_end_clickable_area).performClick()
        AppHost.waitFor("$name in the cart") { GJCart.liveData.value!!.size > before }
    }

    /** Selects [itemId] on a screen's bottom bar and builds the screen it starts. */
    fun <T : Activity> tab(from: GJBottomNavigationBaseActivity, itemId: Int, screen: Class<T>): T {
        from.navigationView.selectedItemId = itemId
        return follow(from, screen)
    }

    /** Builds the next screen [from] starts that is a [screen]. */
    fun <T : Activity> follow(from: Activity, screen: Class<T>, seconds: Long = 20): T =
        Robolectric.buildActivity(screen, AppHost.started(from, screen, seconds)).setup().get()

    /** In the camera [from] opened, takes and keeps [photos] pictures, then hands the camera's result back. */
    fun shoot(from: Activity, photos: Int) {
        val camera = follow(from, GJCameraActivity::class.java)
        repeat(photos) {
            AppHost.waitFor("the camera") { camera.findViewById<View>(R.id.take_picture).let { it.isShown && it.isEnabled } }
            camera.findViewById<View>(R.id.take_picture).performClick()
            AppHost.waitFor("the picture") { camera.findViewById<View>(R.id.add_picture).isShown }
            camera.findViewById<View>(if (it < photos - 1) R.id.add_picture else R.id.done_btn).performClick()
        }
        AppHost.waitFor("the camera to close") { camera.isFinishing }
        shadowOf(from).receiveResult(camera.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
    }

    /** Selects the named coupons on home, opens the cart and takes [photos] pictures from it. */
    fun cart(home: GJMainActivity, photos: Int, vararg coupons: String): GJReceiptsAwareCartActivity {
        select(home, *coupons)
        val cart = tab(home, R.id.menu_item_cart, GJReceiptsAwareCartActivity::class.java)
        cart.findViewById<View>(R.id.cart_checkout).performClick() // with no photos: the camera
        shoot(cart, photos)
        AppHost.waitFor("the photos in the cart") { cart.findViewById<Button>(R.id.cart_checkout).text != cart.getString(R.string.add_a_receipt) }
        return cart
    }

    /** As a full user, sends a receipt for the named coupons with [photos] pictures through the cart; returns the Cashback screen it ends on. */
    fun sendReceipt(home: GJMainActivity, photos: Int, vararg coupons: String): GJReceiptsActivity {
        val cart = cart(home, photos, *coupons)
        cart.findViewById<View>(R.id.cart_checkout).performClick()
        return follow(cart, GJReceiptsActivity::class.java, 60)
    }

    /** Pulls a list down to refresh it: the layout calls its listener as a finished pull gesture does. */
    fun pull(layout: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** Waits for the dialog that shows [text] and presses its [button] (DialogInterface.BUTTON_...). */
    fun answer(button: Int, text: String) = AppHost.press(AppHost.waitForDialog(text), button)

    /** Taps the item at [position] of a list, as a finger would. */
    fun tap(list: RecyclerView, position: Int) {
        val item = list.getChildAt(position)
        val x = item.left + item.width / 2f
        val y = item.top + item.height / 2f
        val now = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, it, x, y, 0))
        }
    }

    fun find(view: View?, match: (View) -> Boolean): View? = when {
        view == null -> null
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }
}
