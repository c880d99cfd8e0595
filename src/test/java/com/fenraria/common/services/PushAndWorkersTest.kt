/*
 * Runs Firebase pushes and the app's background workers end to end on Robolectric against
 * AppHost.backend. Each class starts the app once, through startAsRestrictedUser or
 * pendingReceiptOfAnEmailUser, and hands RemoteMessages built by message to a freshly created
 * GJFirebaseMessagingService through receive. It then polls until the backend, the local stores or
 * the shadowed NotificationManager reflect the outcome. Each push gets a distinct message id from
 * sentMessages, which is how impressed and sent match the feedback the app posts for it. Workers
 * run through WorkManager and, for the receipt sender, by advancing the main looper's clock.
 */
package com.fenraria.common.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.dataSources.cart.addPhoto
import com.fenraria.common.models.photos.GJPhotoData
import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.models.receipts.GJRemoteId
import com.fenraria.common.models.receipts.Status
import com.fenraria.common.models.receipts.useCases.GJInitAndAddPhotosForAllReceiptsAsyncUseCase
import com.fenraria.common.models.receipts.useCases.GJReceiptCreationUseCase
import com.fenraria.common.models.receipts.withRemoteId
import com.fenraria.common.models.coupons.GJCouponStatus
import com.fenraria.common.models.coupons.suspendableCouponFor
import com.fenraria.profile_feature.useCases.magicLink.GJMagicLinkRequestUseCase
import java.time.Duration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.fenraria.common.activities.GJMainBottomSheetLayout
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.coupons.suspendableAll
import com.fenraria.common.models.coupons.suspendableDeleteAll
import com.fenraria.common.models.coupons.useCases.GJLoadCouponsUseCase
import com.fenraria.common.models.couponPreferences.GJCouponPreference
import com.fenraria.common.models.couponPreferences.suspendableAll
import com.fenraria.common.models.couponPreferences.suspendableDeleteAll
import com.fenraria.common.models.dataSources.cart.GJCart
import com.fenraria.common.models.dataSources.cart.select
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.models.shops.suspendableAll
import com.fenraria.common.models.shops.suspendableDeleteAll
import com.fenraria.common.models.shops.useCases.LoadShopsFromServerUseCase
import com.fenraria.common.onAppThreads
import com.fenraria.common.startAsRestrictedUser
import com.fenraria.greenjinncoupons.AppHost
import com.fenraria.greenjinncoupons.R
import com.fenraria.greenjinncoupons.activities.main.GJMainActivity
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home shows a push, and opens from it. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    @Test fun aCouponPushIsShownOnGeneralAndTappingItShowsTheCouponAtHome() {
        startAsRestrictedUser()
        // With a title the message carries a notification part, so the app shows it; coupon_id
        // "102" names the coupon the tap should open.
        val push = message("COUPON_WITH_IMAGE", "coupon_id" to "102", title = "Fresh bread", body = "Your loaf coupon is back")
        receive(push)
        // Waiting also for the impression feedback means the app has reported the push before the
        // test inspects it.
        AppHost.waitFor("the notification") { notifications.isNotEmpty() && impressed(push) }
        val shown = notifications.single()
        assertEquals("General", shown.channelId)
        assertEquals("Fresh bread", shown.extras.getString(Notification.EXTRA_TITLE))

        // Replays the tap by starting GJMainActivity with the intent saved inside the
        // notification's PendingIntent; setup() takes the activity through create, start and
        // resume.
        val home = Robolectric.buildActivity(GJMainActivity::class.java, shadowOf(shown.contentIntent).savedIntent).setup().get()
        val sheet = home.findViewById<GJMainBottomSheetLayout>(R.id.gj_layout_main_bottom_sheet)
        // The coupon opens asynchronously, and the "opened" feedback must be posted for the same
        // message id.
        AppHost.waitFor("the coupon at home") { sheet.couponDetailsLayout.coupon?.name == "Wholemeal loaf" && sent(push, "opened") }
    }
}

/** Each type's use cases run against the backend, every push is acknowledged, silent types show nothing. */
@RunWith(RobolectricTestRunner::class)
class PushTypesTest {
    @Test fun eachTypeRunsItsUseCasesAndOnlyLoudTypesAreShown() {
        startAsRestrictedUser()
        // Emptied first, so their presence afterwards can only come from the SHOPS_UPDATE and
        // COUPON_PREFERENCES_UPDATE pushes.
        onAppThreads("emptying shops and preferences") { GJShop.suspendableDeleteAll(); GJCouponPreference.suspendableDeleteAll() }
        // Coupons with joined ids ending "_11" exist before CAMPAIGN_BLOCKED for campaign 11
        // arrives, so their later absence shows the removal.
        assertTrue(localCouponIds().any { it.endsWith("_11") })
        val pushes = listOf(
            message("SHOPS_UPDATE", title = "Shops", body = "New shops"),
            message("COUPON_PREFERENCES_UPDATE", title = "Tags", body = "New tags"),
            message("CAMPAIGN_BLOCKED", "campaign_id" to "11", title = "Blocked", body = "A campaign ended"),
            message("EMAIL_VERIFIED", title = "Email verified", body = "Thank you"))
        pushes.forEach(::receive)
        // Every push must be impressed, loud or silent; notifications.isNotEmpty() waits for the
        // one that is shown.
        AppHost.waitFor("the pushes") { pushes.all(::impressed) && notifications.isNotEmpty() }

        // Of the four titled pushes, only EMAIL_VERIFIED is posted; the others run their use cases
        // without a notification.
        assertEquals(listOf("Email verified"), notifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
        assertEquals(6, onAppThreads("the shops") { GJShop.suspendableAll().size })
        assertTrue(onAppThreads("the tags") { GJCouponPreference.suspendableAll().isNotEmpty() })
        assertEquals(emptyList<String>(), localCouponIds().filter { it.endsWith("_11") })

        // A shops update that the backend refuses keeps the stored shops.
        val session = GJEnvironment.sessionProvider.sessionId
        // Without a session id the backend refuses the call; the session is put back right after,
        // so later calls still reach the backend.
        GJEnvironment.sessionProvider.sessionId = null
        onAppThreads("a refused shops update") { LoadShopsFromServerUseCase("SHOPS_UPDATE").execute(RuntimeEnvironment.getApplication()) }
        GJEnvironment.sessionProvider.sessionId = session
        // Still 6: the failed reload leaves the stored shops in place rather than clearing them.
        assertEquals(6, onAppThreads("the shops") { GJShop.suspendableAll().size })
    }
}

/** COUPONS_UPDATE: up to ten joined ids load one by one; more reload every coupon through the update worker. */
@RunWith(RobolectricTestRunner::class)
class CouponsUpdatePushTest {
    @Test fun tenIdsLoadOneByOneAndElevenReloadAll() {
        startAsRestrictedUser()
        onAppThreads("emptying the coupons") { GJCoupon.suspendableDeleteAll() }
        // Nine unknown ids, "91_99" to "99_99", plus "102_10" make ten, which load one by one;
        // only 102_10 exists at the backend, so only it is stored.
        val ten = message("COUPONS_UPDATE", "added_coupon_joined_ids" to ((1..9).map { "9${it}_99" } + "102_10").joinToString(","))
        receive(ten)
        AppHost.waitFor("ten coupons") { impressed(ten) }
        assertEquals(listOf("102_10"), localCouponIds())

        // Eleven ids, one above ten, take the full-reload path through the update worker, so every
        // coupon at the backend is stored even though these ids are listed as removed.
        receive(message("COUPONS_UPDATE", "removed_coupon_joined_ids" to (1..11).joinToString(",") { "9${it}_99" }))
        AppHost.waitFor("every coupon") { localCouponIds().containsAll(listOf("101_10", "102_10", "103_11", "106_12")) }
    }
}

/** RECEIPT_REMINDER: a reminder with the text of assets/translation.json for the cart and the user. */
@RunWith(RobolectricTestRunner::class)
class ReceiptReminderPushTest {
    @Test fun aRestrictedUserWithCouponsInTheCartIsAskedToSignIn() {
        startAsRestrictedUser()
        // A do-nothing observer keeps selectedShopLiveData active for the rest of the test.
        GJShop.Companion.Current.selectedShopLiveData.observeForever { }
        onAppThreads("the shops") { GJShop.Companion.InstantiatedUseCases.prepareUseCase.execute(RuntimeEnvironment.getApplication()) }
        AppHost.waitFor("a selected shop") { GJShop.Companion.Current.selectedShopLiveData.value != null }
        // A coupon in the cart while the user is still restricted selects the reminder that asks
        // them to sign in.
        GJCart.liveData.value!!.select(GJCouponJoinedId.from("102_10"), GJCart.Companion.GJCouponSelectionOrigin.Home)
        // The message has no title, so the app builds the reminder's title and text itself.
        receive(message("RECEIPT_REMINDER"))
        AppHost.waitFor("the reminder") { notifications.isNotEmpty() }
        val reminder = notifications.single().extras
        assertEquals("Don't forget your cashback", reminder.getString(Notification.EXTRA_TITLE))
        assertEquals("Bought the products in your cart? Sign in and send a photo of your receipt to get your cashback.",
            reminder.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}

/** onNewToken: the token worker posts the token. */
@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    @Test fun aNewTokenIsPostedByTheTokenWorker() {
        val session = startAsRestrictedUser()
        // The token must be in Firebase's store before onNewToken runs, where Play services would
        // have put it.
        playServicesIssue("token-1")
        Robolectric.buildService(GJFirebaseMessagingService::class.java).create().get().onNewToken("token-1")
        AppHost.waitFor("the token") { AppHost.backend.pushTokenOf(session) == "token-1" }
    }

    /** Play services, which isn't here, issues the instance-id token and Firebase keeps it in its store. */
    private fun playServicesIssue(token: String) {
        val app = RuntimeEnvironment.getApplication()
        // The store class and its saveToken method are reached by reflection, with isAccessible
        // set.
        val store = Class.forName("com.google.firebase.iid.Store").getConstructor(Context::class.java).apply { isAccessible = true }.newInstance(app)
        // versionCode as a string, passed to saveToken together with the default FirebaseApp's
        // gcmSenderId and the token.
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionCode.toString()
        store.javaClass.getMethod("saveToken", *Array(5) { String::class.java }).apply { isAccessible = true }
            .invoke(store, "", FirebaseApp.getInstance().options.gcmSenderId, "*", token, version)
    }
}

/** GJUpdateCouponsService reloads the coupons and schedules its next run. */
@RunWith(RobolectricTestRunner::class)
class UpdateCouponsWorkerTest {
    @Test fun theWorkerReloadsTheCouponsAndReschedulesItself() {
        startAsRestrictedUser()
        onAppThreads("emptying the coupons") { GJCoupon.suspendableDeleteAll() }
        val app = RuntimeEnvironment.getApplication()
        // Schedules the unique work "GJUpdateCouponsService"; single() below fails unless exactly
        // one work is queued under that name at this point.
        GJUpdateCouponsService.reschedule(app, GJLoadCouponsUseCase.Companion.Reason.Manual)
        val works = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("GJUpdateCouponsService").get() }
        val first = works().single().id

        // A new ENQUEUED work with another id appears only after the first run has finished and
        // rescheduled itself; by then the coupons emptied above must be back.
        AppHost.waitFor("the next run") { works().any { it.id != first && it.state == WorkInfo.State.ENQUEUED } }
        assertTrue(localCouponIds().containsAll(listOf("101_10", "102_10", "103_11")))
    }
}

/** An IMAGE push: GJBigPictureNotificationService downloads the image from the backend and shows it. */
@RunWith(RobolectricTestRunner::class)
class BigPictureWorkerTest {
    @Test fun anImagePushIsShownWithThePicture() {
        startAsRestrictedUser()
        // The image URL points at the backend's assets, which the worker downloads.
        receive(message("IMAGE", title = "Fresh bread", body = "New coupons", image = "${AppHost.backend.url}assets/coupon-bread.png"))
        AppHost.waitFor("the big picture") { notifications.any { it.extras.containsKey(Notification.EXTRA_PICTURE) } }
        assertEquals("General", notifications.single().channelId)
    }
}

/**
 * GJReceiptBackgroundSendingService, scheduled as the app terminates, sends the receipts still pending. Its run is
 * hours away: WorkManager reads the clock that the idled main looper advances.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["androidx.work"])
class ReceiptBackgroundSendingTest {
    @Test fun aPendingReceiptIsSentByTheBackgroundWorker() {
        pendingReceiptOfAnEmailUser()
        assertEquals(emptyList<Long>(), AppHost.backend.receiptIds)

        // onTerminate is what schedules the sending worker.
        RuntimeEnvironment.getApplication().onTerminate()
        AppHost.waitFor("the receipt at the backend, within a day", 60) {
            // Each check advances the main looper, and with it WorkManager's clock, by an hour,
            // reaching the worker's scheduled time without waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
            // Passes once the backend holds exactly one receipt and its status is 1.
            AppHost.backend.receiptIds.singleOrNull()?.let { AppHost.backend.receipt(it)!!["status"] } == 1
        }
    }
}

/** Receipt pushes reload the receipt they name, and the coupons its outcome changed. */
@RunWith(RobolectricTestRunner::class)
class ReceiptPushTest {
    @Test fun anAcceptedAndAPaidReceiptAreReloaded() {
        pendingReceiptOfAnEmailUser()
        // Sends the pending receipt now, so the backend assigns it the id the pushes below refer
        // to.
        onAppThreads("sending the receipt") { GJInitAndAddPhotosForAllReceiptsAsyncUseCase().execute(RuntimeEnvironment.getApplication()) }
        val id = AppHost.backend.receiptIds.single()
        // Both lambdas re-read the local store on each poll; !! fails the poll if the receipt or
        // the coupon is missing.
        val local = { runBlocking { GJReceipt.withRemoteId(GJRemoteId.from(id))!! } }
        val bread = { runBlocking { GJCoupon.suspendableCouponFor(GJCouponJoinedId.from("102_10")!!)!! } }

        assertTrue(AppHost.backend.acceptReceipt(id))
        receive(message("RECEIPT_ACCEPTED", "id" to "$id", title = "Receipt accepted", body = "Your cashback is on its way"))
        // Acceptance must update the local receipt and mark the cart's coupon Redeemed.
        AppHost.waitFor("the accepted receipt") { local().status == Status.Accepted && bread().statusEnumMember == GJCouponStatus.Redeemed }

        assertTrue(AppHost.backend.payReceipt(id))
        // Request count before the push, so only the requests it caused are searched for the
        // receipt reload.
        val calls = AppHost.backend.requests().size
        receive(message("RECEIPTS_PAID", "receipt_ids" to "$id", title = "Paid", body = "Your cashback is paid"))
        AppHost.waitFor("the paid receipt") { local().paid }
        assertTrue("GET receipts/$id" in AppHost.backend.requests().drop(calls))
    }
}

/** A user logged in by magic link, with a receipt created from the cart's coupon and photo and not yet sent. */
private fun pendingReceiptOfAnEmailUser() {
    // The app first starts as a restricted user; the magic-link login below upgrades that user.
    val home = AppHost.launch()
    AppHost.waitFor("the restricted user") { GJUserCredentials.current != null }
    var mailed: Boolean? = null
    // The callback receives whether the mail was sent; null means no answer yet.
    GJMagicLinkRequestUseCase("ann@example.com").executeAsync(home.get()) { mailed = it }
    AppHost.waitFor("the magic link") { mailed != null }
    val link = Intent(Intent.ACTION_VIEW, Uri.parse(AppHost.backend.magicLink("ann@example.com")))
    // Opening the link in a second GJMainActivity completes the login.
    val linked = Robolectric.buildActivity(GJMainActivity::class.java, link).setup()
    AppHost.waitFor("the login") { GJEnvironment.userInfoDataSource.userInfoLiveData.value?.isEmailValidated == true }
    // Tearing both activities down leaves the receipt steps below running with no activity on
    // screen.
    listOf(linked, home).forEach { it.pause().stop().destroy() }

    GJCart.liveData.value!!.select(GJCouponJoinedId.from("102_10"), GJCart.Companion.GJCouponSelectionOrigin.Home)
    // Created outside onAppThreads so creation.isSuccessful can be read after the block.
    val creation = GJReceiptCreationUseCase(GJEnvironment.userInfoDataSource.userInfoLiveData.value)
    onAppThreads("the pending receipt") {
        // A blank 60×80 ARGB_8888 bitmap is stored as a photo, and what addPhoto returns is
        // attached to the cart; !! fails if storing it failed.
        GJCart.addPhoto(GJEnvironment.photoDataSource.addPhoto(GJPhotoData(Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888)))!!)
        creation.execute(RuntimeEnvironment.getApplication())
    }
    assertTrue(creation.isSuccessful)
}

/**
 * Counts the messages built in this process; each one gets "m" plus the next count, so ids stay
 * distinct across tests.
 */
private var sentMessages = 0

/** A message as Firebase hands it to the app: its data, and a notification part (gcm.n.*) when [title] is given. */
private fun message(type: String, vararg data: Pair<String, String>, title: String? = null, body: String? = null, image: String? = null) =
    RemoteMessage.Builder("123456789012@fcm.googleapis.com").setMessageId("m${++sentMessages}").addData("type", type).apply {
        // The extra pairs go in after type, in the order given.
        data.forEach { addData(it.first, it.second) }
        // With a title, the gcm.n.e flag and the title and body keys are added; without one the
        // message has no notification part.
        title?.let { addData("gcm.n.e", "1").addData("gcm.n.title", it).addData("gcm.n.body", body) }
        image?.let { addData("gcm.n.image", it) }
    }.build()

private fun receive(message: RemoteMessage) =
    Robolectric.buildService(GJFirebaseMessagingService::class.java).create().get().onMessageReceived(message)

private fun sent(message: RemoteMessage, action: String) =
    AppHost.backend.posted("push-notification/feedback").any { it["message_id"] == message.messageId && it["action"] == action }

private fun impressed(message: RemoteMessage) = sent(message, "impression")

private val notifications: List<Notification>
    get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

/**
 * Coupons without a joined id are dropped, and the ids are sorted so list comparisons don't depend
 * on storage order.
 */
private fun localCouponIds() = runBlocking { GJCoupon.suspendableAll().mapNotNull { it.joinedId?.value }.sorted() }
