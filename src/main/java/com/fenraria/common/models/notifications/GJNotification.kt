/*
 * Reads a push notification's flat key-value map into typed fields once, in init, and writes most
 * of them back through toMap. The companion builds instances either from an Android Bundle or from
 * FCM data plus its RemoteMessage, trying the compressed-payload subclass first. Several fields
 * depend on earlier ones: type uses mediaUrl, idStringValue depends on type, and receiptId parses
 * idStringValue. collapseKey and toShowAPaidReceipt then read receiptId, so the order of
 * assignments in init matters.
 */
package com.fenraria.common.models.notifications

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.common.maps.getLong
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.models.common.maps.getMapOrEmpty
import com.fenraria.common.models.common.maps.toMap
import com.fenraria.common.models.common.maps.chainabledPut
import com.fenraria.common.models.receipts.GJRemoteId
import com.fenraria.common.network.extensions.toURLOrNull
import com.fenraria.common.services.GJFirebaseMessagingService

open class GJNotification(map: GJMap) : GJModel(map) {

    /* Content */
    val from: String?
    val collapseKey: String?
    val type: Type?
    private val idStringValue: String?
    val mediaUrl: String?
    val imageUrl: String?
    val receiptIds: List<GJRemoteId>
    /**
     * Null when campaign_id is absent.
     */
    val campaignId: Long?

    /* Display */
    val title: String
    val body: String?
    val isSilent: Boolean

    /* Coupon update details */
    val addedCouponJoinedIDs: List<String>?
    val removedCouponJoinedIDs: List<String>?

    /* Whether a paid receipt is to be shown */
    val toShowAPaidReceipt: Boolean
    val couponId: String?
    /* Delivery channel details */
    private val googleMessageId: String?
    private val googleSentTime: Long
    /**
     * The FCM message id; the RemoteMessage path stores an empty string when there is none.
     */
    val notificationId: String?

    init {
        /* Content */
        mediaUrl = map.getString("media-url", null)
        notificationId = map.getString("gcm.message_id", null)
        imageUrl = GJMap(map.getMapOrEmpty("fcm_options")).getString("image", null)
        // mediaUrl must already be set, because the type is derived from both the raw type string
        // and the media URL.
        type =
            Type.from(map.getString("type"), mediaUrl)
        // A ReceiptPaid notification gets an empty id, so receiptId is null for it: its collapse
        // key skips the receipt id and toShowAPaidReceipt is false.
        idStringValue = if (type == Type.ReceiptPaid) {
            ""
        } else {
            map.getString("id")
        }
        // Numbers, or the strings push data carries, become ids; only non-null results are kept.
        receiptIds = map.getListOrEmpty("receipt_ids").mapNotNull { GJRemoteId.from((it as? Number)?.toLong() ?: (it as? String)?.toLongOrNull()) }
        from = map.getString("from")

        /* Display */
        title = map.getString("title", defaultTitle) ?: defaultTitle
        // Either a silent type or an is_silent flag in the map is enough to make the notification
        // silent.
        isSilent = type?.isSilent == true || map.getBool("is_silent")
        body = map.getString("body")
        couponId = map.getString("coupon_id", null)

        /* Delivery channel details */
        googleMessageId = map.getString("google.message_id", null)
        googleSentTime = map.getLong("google.sent_time")

        /* Falls back to a valid image or media URL, the receipt id, the message id or a new id */
        collapseKey = map.getString("collapse_key", null)
            ?: imageUrl?.takeIf { it.toURLOrNull != null }
            ?: mediaUrl?.takeIf { it.toURLOrNull != null }
            ?: receiptId?.toString()
            ?: googleMessageId
            ?: GJFirebaseMessagingService.newNotificationId.toString()
        // Long.MIN_VALUE marks a missing key, so an absent campaign_id becomes null.
        campaignId = map.getLong("campaign_id", Long.MIN_VALUE).takeIf { it > Long.MIN_VALUE }
        addedCouponJoinedIDs = map.getListOrEmpty("added_coupon_joined_ids") as? List<String>
        removedCouponJoinedIDs = map.getListOrEmpty("removed_coupon_joined_ids") as? List<String>

        /* Whether a paid receipt is to be shown */
        toShowAPaidReceipt = type?.toShowCashback != true && Type.receiptStatusTypes.contains(type) && receiptId != null
    }

    /**
     * Computed on each read: "12345" gives 12345, while "" or non-numeric text gives null.
     */
    val receiptId get(): Long? = idStringValue?.toLongOrNull()

    /**
     * Writes back under the same keys init reads; receipt_ids, is_silent and the coupon id lists
     * are not written.
     */
    override val toMap: GJMap
        get() = super.toMap
            .add("media-url", mediaUrl)
            .add("type", type?.rawValue)
            .add("id", idStringValue)
            .add("from", from)
            .add("title", title)
            .add("body", body)
            .add("google.message_id", googleMessageId)
            .add("gcm.message_id", notificationId)
            .add("google.sent_time", googleSentTime)
            .add("collapse_key", collapseKey)
            .add("fcm_options", GJMap.withKeyValue("image", imageUrl))
            .add("coupon_id", couponId)
            .add("campaign_id", campaignId)

    companion object {

        // Used when the title key is missing or its value is null.
        const val defaultTitle = "FenraRia"

        fun from(bundle: Bundle?): GJNotification? {
            // A null Bundle gives null; otherwise the Bundle's entries become the map.
            bundle?.let { return GJNotification(it.toMap) }
            return null
        }

        fun from(
            properties: Map<String, String>,
            remoteMessage: RemoteMessage?
        ): GJNotification {
            // Notification title, body, image and message id overwrite same-named data fields;
            // absent parts become empty strings, not missing keys, but the data's own body (a
            // compressed payload) stays when the notification has none.
            properties
                .toMutableMap()
                .chainabledPut("title", remoteMessage?.notification?.title ?: "")
                .chainabledPut("body", remoteMessage?.notification?.body ?: properties["body"] ?: "")
                .chainabledPut(
                    "media-url",
                    remoteMessage?.notification?.imageUrl?.toString() ?: ""
                )
                .chainabledPut("gcm.message_id", remoteMessage?.messageId ?: "")
                .let {
                    // A compressed or Base64 body that decodes wins; otherwise the same merged map
                    // becomes a plain notification.
                    GJCompressedPayloadNotification.from(it)?.let { compressedPayloadNotification ->
                        return compressedPayloadNotification
                    } ?: return GJNotification(GJMap(it))
                }
        }
    }

    /**
     * Omits the body, urls and receipt ids, and shows only ids, type, title and delivery details.
     */
    override fun toString() = "PendingNotification{" +
            "googleSentTime=" + googleSentTime + ", id='" + idStringValue + "', from='" + from +
            "', type='" + type + "', title='" + title + "', googleMessageId='" + googleMessageId +
            "', collapseKey='" + collapseKey + "'}"

    /**
     * Carries only the type, with "NULL" when it could not be resolved.
     */
    val logString: String
        get() = "GJNotification object of type ${type ?: "NULL"}"
}
