package com.fenraria.receipts_feature

import android.content.DialogInterface
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.GJEnvironment
import com.fenraria.greenjinncoupons.AppHost
import com.fenraria.greenjinncoupons.R
import com.fenraria.profile_feature.activities.contact.GJContactActivity
import com.fenraria.receipts_feature.activities.receiptDetails.GJReceiptDetailsActivity
import com.fenraria.receipts_feature.activities.receipts.GJReceiptsActivity
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 521: a coupon already used (from the user's other phone). */
@RunWith(RobolectricTestRunner::class)
class UsedCouponTest {

    private val question = "Some coupons in your cart can't be sent with this receipt. Send the receipt with the others?"

    /** The used coupon's receipt waits for action; its details lead to Contact with the prefilled message. */
    @Test fun aReceiptWithAUsedCouponNeedsActionAndLeadsToContact() {
        val home = ReceiptsHost.home("gil@example.com")
        val cart = ReceiptsHost.cart(home, 1, "Wholemeal loaf")
        sendFromTheUsersOtherPhone("102_10")
        cart.findViewById<android.view.View>(R.id.cart_checkout).performClick()
        ReceiptsHost.answer(DialogInterface.BUTTON_POSITIVE, question)

        val receipts = ReceiptsHost.follow(cart, GJReceiptsActivity::class.java)
        val list = receipts.findViewById<RecyclerView>(R.id.receipts_list)
        AppHost.waitFor("the receipt that needs action") { "Action required" in AppHost.texts(list) }
        list.getChildAt(0).performClick()
        val details = ReceiptsHost.follow(receipts, GJReceiptDetailsActivity::class.java)
        val contactUs = details.findViewById<android.view.View>(R.id.error_button)
        AppHost.waitFor("the error's action") { contactUs.isShown }
        contactUs.performClick()
        val contact = AppHost.started(details, GJContactActivity::class.java)
        assertEquals("Receipt needs action", contact.getStringExtra("kPrefilledSubject"))
        assertEquals("Hello, one of my receipts needs action. Could you help me with it?", contact.getStringExtra("kPrefilledBody"))
        assertTrue(contact.getStringExtra("kAdditionalInfo")!!.isNotEmpty())
    }

    private fun sendFromTheUsersOtherPhone(joinedId: String) {
        val http = URL(AppHost.backend.url + "receipts").openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.setRequestProperty("Authorization", "Bearer " + GJEnvironment.sessionProvider.sessionId!!.value)
        http.outputStream.use {
            it.write("""{"coupons":[{"coupon_campaign_id":"$joinedId"}],"photo_ids":["p1"],"shop_id":"3","signature":"other-phone"}""".toByteArray())
        }
        assertEquals(200, http.responseCode)
    }
}
