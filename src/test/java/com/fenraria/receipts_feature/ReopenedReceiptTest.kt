package com.fenraria.receipts_feature

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.greenjinncoupons.AppHost
import com.fenraria.greenjinncoupons.R
import com.fenraria.receipts_feature.activities.receiptDetails.GJReceiptDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReopenedReceiptTest {

    /** A reopened receipt takes a new photo, which is put to the bucket before the receipt goes back to review. */
    @Test fun aReopenedReceiptTakesANewPhoto() {
        val home = ReceiptsHost.home("dan@example.com")
        val receipts = ReceiptsHost.sendReceipt(home, 1, "Wholemeal loaf")
        val id = AppHost.backend.receiptIds.last()
        assertTrue(AppHost.backend.reopenReceipt(id))
        ReceiptsHost.pull(receipts.findViewById(R.id.receipts_swipe_refresh_layout))
        val list = receipts.findViewById<RecyclerView>(R.id.receipts_list)
        AppHost.waitFor("the reopened receipt") { "RESUBMIT RECEIPT" in AppHost.texts(list) }

        list.getChildAt(0).performClick()
        val details = ReceiptsHost.follow(receipts, GJReceiptDetailsActivity::class.java)
        val photos = details.findViewById<RecyclerView>(R.id.recycler_view_photos)
        AppHost.waitFor("the photos and the add cell") { photos.childCount == 2 }
        ReceiptsHost.tap(photos, 1)
        ReceiptsHost.shoot(details, 1)
        val resubmit = details.findViewById<View>(R.id.resubmit_receipt_button)
        AppHost.waitFor("the resubmit button") { resubmit.isEnabled }
        resubmit.performClick()

        AppHost.waitFor("the receipt back in review", 60) { AppHost.backend.receipt(id)!!["status"] == 1 }
        assertEquals(2, (AppHost.backend.receipt(id)!!["photos"] as List<*>).size)
        // The stand-in answers after it stores the receipt; the screen closes once the app has the answer.
        AppHost.waitFor("the details to close") { details.isFinishing }
    }
}
