/*
 * Acknowledges a notification by sending its id as message_id and the feedback action's raw value
 * as action.
 */
package com.fenraria.common.network.request

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.notifications.Type
import com.fenraria.common.models.notifications.useCases.GJPushNotificationFeedbackAction
import com.fenraria.common.network.requests.GJRequest

class GJNotificationAcknowledgmentRequest(
    private val type: Type,
    private val notificationId:String,
    private val action: GJPushNotificationFeedbackAction
  ): GJRequest() {

    /**
     * Only the id is checked, so any action passes as long as the id is non-empty.
     */
    override fun isValid() = notificationId.isNotEmpty()

    override val toMap: GJMap get() {
        return super.toMap
            .add("message_id",this.notificationId)
            .add("action",this.action.rawValue)
    }

}
