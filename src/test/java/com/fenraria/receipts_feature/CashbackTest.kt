package com.fenraria.receipts_feature

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.GJEnvironment
import com.fenraria.greenjinncoupons.AppHost
import com.fenraria.greenjinncoupons.R
import com.fenraria.receipts_feature.activities.receiptDetails.GJReceiptDetailsActivity
import com.fenraria.receipts_feature.activities.showPhoto.GJShowPhotoActivity
import com.fenraria.receipts_feature.components.GJInfluencerHeaderCell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CashbackTest {

    /** The sent receipt is listed under an influencer's stats, accepted by the back office, refreshed, opened, and its photo shown. */
    @Test fun theCashbackTabListsTheSentReceiptAndOpensItsDetails() {
        val home = ReceiptsHost.home()
        AppHost.backend.makeInfluencer(GJEnvironment.userInfoDataSource.userInfoLiveData.value!!.id)
        ReceiptsHost.logIn(home, "bob@example.com")
        val receipts = ReceiptsHost.sendReceipt(home, 1, "Semi-skimmed milk 2L", "Wholemeal loaf")
        val list = receipts.findViewById<RecyclerView>(R.id.receipts_list)
        AppHost.waitFor("the receipt in review") { "In review" in AppHost.texts(list) }
        val header = receipts.findViewById<View>(R.id.header_view)
        AppHost.waitFor("the influencer's stats") { ReceiptsHost.find(header) { it is GJInfluencerHeaderCell && it.isShown } != null }

        assertTrue(AppHost.backend.acceptReceipt(AppHost.backend.receiptIds.last()))
        ReceiptsHost.pull(receipts.findViewById(R.id.receipts_swipe_refresh_layout))
        AppHost.waitFor("the accepted receipt and its balance") {
                "Accepted" in AppHost.texts(list).joinToString() && "£1.50" in AppHost.texts(receipts.findViewById(R.id.bottom_claim_value))
        }

        list.getChildAt(0).performClick()
        val details = ReceiptsHost.follow(receipts, GJReceiptDetailsActivity::class.java)
        AppHost.waitFor("the receipt's details") { "Wholemeal loaf" in AppHost.texts(details.window.decorView) }
        assertTrue(AppHost.texts(details.window.decorView).containsAll(listOf("Semi-skimmed milk 2L", "Accepted")))
        val photos = details.findViewById<RecyclerView>(R.id.recycler_view_photos)
        AppHost.waitFor("the photo") { photos.childCount > 0 }
        ReceiptsHost.tap(photos, 0)
        val photo = ReceiptsHost.follow(details, GJShowPhotoActivity::class.java)
        assertEquals(View.GONE, photo.findViewById<View>(R.id.delete_btn).visibility)
    }

}
