package com.fenraria.receipts_feature

import android.app.Activity
import com.fenraria.greenjinncoupons.AppHost
import com.fenraria.greenjinncoupons.R
import com.fenraria.profile_feature.activities.GJLoginActivity
import com.fenraria.receipts_feature.activities.cart.GJReceiptsAwareCartActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SendReceiptTest {

    /** From app start, two coupons and two photos; the restricted user logs in and the receipt sends itself. */
    @Test fun aNewUserSendsAReceiptWithTwoCouponsAndTwoPhotosFromTheCart() {
        val home = ReceiptsHost.home()
        ReceiptsHost.select(home, "Semi-skimmed milk 2L", "Wholemeal loaf")
        val cart = ReceiptsHost.tab(home, R.id.menu_item_cart, GJReceiptsAwareCartActivity::class.java)
        AppHost.waitFor("the cart's coupons") { "Wholemeal loaf" in AppHost.texts(cart.window.decorView) }
        assertTrue(AppHost.texts(cart.window.decorView).containsAll(listOf("Semi-skimmed milk 2L", "£1.50")))

        cart.findViewById<android.view.View>(R.id.cart_checkout).performClick()
        ReceiptsHost.shoot(cart, 2)
        AppHost.waitFor("the photos in the cart") { cart.findViewById<android.widget.Button>(R.id.cart_checkout).text == cart.getString(R.string.proceed) }
        val photos = File(cart.filesDir, "photos").listFiles()!!.map { it.readBytes() }
        assertEquals(2, photos.size)

        cart.findViewById<android.view.View>(R.id.cart_checkout).performClick()
        val login = shadowOf(cart).nextStartedActivityForResult
        assertEquals(GJLoginActivity::class.java.name, login.intent.component!!.className)
        ReceiptsHost.logIn(cart, "ann@example.com")
        shadowOf(cart).receiveResult(login.intent, Activity.RESULT_OK, null)

        AppHost.waitFor("the receipt at the backend", 60) {
            AppHost.backend.receiptIds.singleOrNull()?.let { AppHost.backend.receipt(it)!!["status"] } == 1
        }
        val receipt = AppHost.backend.receipt(AppHost.backend.receiptIds.single())!!
        assertEquals(listOf("Semi-skimmed milk 2L", "Wholemeal loaf"), (receipt["coupons"] as List<Map<*, *>>).map { it["name"] as String }.sorted())
        val stored = (receipt["photos"] as List<String>).map { java.net.URL(it).readBytes().toList() }
        assertEquals(photos.map { it.toList() }.toSet(), stored.toSet())
        AppHost.waitFor("the cashback tab") { cart.navigationView.selectedItemId == R.id.menu_item_cashback }
        assertEquals(0, com.fenraria.common.models.dataSources.cart.GJCart.liveData.value!!.size)
    }
}
