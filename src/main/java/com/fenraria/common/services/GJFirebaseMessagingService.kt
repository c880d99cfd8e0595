/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. Each message's data payload and
 * the RemoteMessage become a GJNotification. Receipt accepted or rejected notifications are
 * tracked first. Then any notification that could be built has its use cases run and is shown on a
 * background coroutine. A new or updated token cancels any pending upload work and enqueues a
 * fresh upload through GJFirebaseTokenService.
 */
package com.fenraria.common.services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.notifications.GJNotification
import com.fenraria.common.models.notifications.Type
import com.fenraria.common.models.notifications.show
import com.fenraria.common.models.notifications.useCases
import com.fenraria.common.tracking.GJEventsManager
import com.fenraria.common.useCase.executeAllUseCasesSync
import com.fenraria.greenjinncoupons.core.tracking.GJFacebookEventsTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Random

/**
 * Handle the reception of FCM token and Push message
 */
class GJFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Companion.log("Message received! Going to handle it.")
        Companion.log("valid properties")
        val data = remoteMessage.data
        // When this is null, the message is only logged as NULL, and it is never tracked or
        // processed.
        val notification = GJNotification.from(data,remoteMessage)
        Companion.log("The GJNotification object is kind of ${notification?.type?.name ?: "NULL"}. Going to handle it.")

        if (notification?.type == Type.ReceiptAccepted || notification?.type == Type.ReceiptRejected
        ) {
            notification?.type?.let { trackEvent(it.rawValue) }
        }

        notification?.let {
            process(it)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        //When the token is created or updated it has to be also communicated to the server
        GJFirebaseTokenService.rescheduleOneShotJob(this)
    }

    /**
     * Maps the raw type to a response label. Accepted also sends "Receipt accepted" to both
     * trackers, rejected gives only the label, and anything else returns without tracking. For
     * example, the ReceiptRejected raw value, in any letter case, sends "Receipt" with Response =
     * "Rejected".
     */
    private fun trackEvent( eventType: String) {
        val type  = when {
            eventType.equals(Type.ReceiptAccepted.rawValue ,ignoreCase = true) -> {
                GJFacebookEventsTracker.trackEvent("Receipt accepted")
                GJEventsManager.track("Receipt accepted", null)
                "Accepted"
            }
            eventType.equals(Type.ReceiptRejected.rawValue, ignoreCase = true) ->
                "Rejected"
            else -> null
        }?:let{return}

        GJEventsManager.track("Receipt", GJMap.withKeyValue("Response", type))
    }

    private fun process (notification: GJNotification) {
        // A new scope on Dispatchers.Default is created for each message, so onMessageReceived
        // returns before the use cases and the display finish.
        CoroutineScope(Dispatchers.Default).launch{
            notification
                .useCases
                .takeIf {
                    it.isNotEmpty()
                }
                ?.run {
                    Companion.log("Going to execute "+this.joinToString { it.javaClass.simpleName } +" objects")
                    this.executeAllUseCasesSync(this@GJFirebaseMessagingService)
                }.run {
                    Companion.log("GJUseCase object, for notification of a kind ${notification.type?.rawValue ?: "NULL"} has been executed with $this as result")
                }
            // The notification is shown after the use cases finish, whether or not any ran.
            notification.show(this@GJFirebaseMessagingService)
        }
    }

    companion object {
        const val generalChannelName = "General"
        const val checkoutChannelName = "Check-out"
        /**
         * Each read builds a new Random and returns a new value from the whole Int range,
         * negatives included, so read it once per notification.
         */
        val newNotificationId: Int
            get() = Random().nextInt()

        internal const val kBody = "body"
        internal const val kTitle = "title"
        internal const val kImage = "image"
        internal const val kType = "type"
        internal const val kId = "id"
        internal const val kCouponId = "coupon_id"
        internal const val kNotificationID = "gcm.message_id"
        internal const val kGoogleMessageId = "google.message_id"
        internal const val kGoogleSentTime = "google.sent_time"
        internal const val kCollapseKey = "collapse_key"
        internal const val kMediaUrl = "media-url"
        internal const val kCampaignId = "campaign_id"
        internal const val kAddedCouponJoinedIDs = "added_coupon_joined_ids"
        internal const val kRemovedCouponJoinedIDs = "removed_coupon_joined_ids"
        internal const val fcmOptions = "fcm_options"
    }
}
