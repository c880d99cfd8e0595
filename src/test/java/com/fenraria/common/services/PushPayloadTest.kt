/*
 * Checks how GJNotification.from decodes a push whose body field is encoded: deflated then base64
 * in one test, plain base64 with the fields nested under "data" in the other. The parse helper
 * builds the RemoteMessage with message id "m1" and hands its data map and the message itself to
 * GJNotification.from.
 */
package com.fenraria.common.services

import android.app.Application
import android.util.Base64
import com.fenraria.common.models.notifications.GJNotification
import com.fenraria.common.models.notifications.Type
import com.google.firebase.messaging.RemoteMessage
import java.io.ByteArrayOutputStream
import java.util.zip.DeflaterOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A push's body may carry the notification deflated, or base64-encoded with the message's fields around it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushPayloadTest {

    @Test fun aDeflatedBodyIsReadAsTheNotification() {
        val json = """{"type":"CAMPAIGN_BLOCKED","campaign_id":"11","title":"Campaign ended"}"""
        // DeflaterOutputStream writes zlib-format bytes; use closes it, which finishes the stream
        // before the bytes are read.
        val deflated = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(json.toByteArray()) } }.toByteArray()
        // content_length is the uncompressed length; the JSON is ASCII, so its character count
        // equals its byte count.
        val notification = parse("content_encoding" to "deflate", "content_length" to "${json.length}", "body" to Base64.encodeToString(deflated, Base64.NO_WRAP))

        assertEquals(Type.CampaignBlocked, notification.type)
        // campaign_id arrives as the string "11" and is read as a Long.
        assertEquals(11L, notification.campaignId)
        assertEquals("Campaign ended", notification.title)
    }

    @Test fun aBase64BodyIsReadWithTheMessagesOwnFields() {
        val json = """{"data":{"type":"RECEIPT_REJECTED","id":"7"}}"""
        // coupon_id lies outside the encoded body, among the message's own data.
        val notification = parse("content_encoding" to "none", "coupon_id" to "102", "body" to Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP))

        assertEquals(Type.ReceiptRejected, notification.type)
        assertEquals(7L, notification.receiptId)
        assertEquals("102", notification.couponId)
        // The notification id comes from the RemoteMessage's message id, not from the body.
        assertEquals("m1", notification.notificationId)
    }

    /** Parses a message as Firebase hands it to the app. */
    private fun parse(vararg data: Pair<String, String>): GJNotification {
        val message = RemoteMessage.Builder("123456789012@fcm.googleapis.com").setMessageId("m1").setData(mapOf(*data)).build()
        return GJNotification.from(message.data, message)
    }
}
