/*
 * Lists the actions that are reported when acknowledging a push notification.
 */
package com.fenraria.common.models.notifications.useCases

enum class GJPushNotificationFeedbackAction(val rawValue: String) {
    impression("impression"),
    opened("opened")
}
