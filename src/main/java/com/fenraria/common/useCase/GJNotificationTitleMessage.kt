/*
 * Holds one notification title and message, built from a map by reading the title and message keys
 * through getString.
 */
package com.fenraria.common.useCase

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getString

data class GJNotificationTitleMessage(val title: String, val message: String) {

    companion object {
        const val kTitle = "title"
        const val kMessage = "message"

        fun from(map: GJMap): GJNotificationTitleMessage {
            return GJNotificationTitleMessage(
                title = map.getString(kTitle),
                message = map.getString(kMessage),
            )
        }
    }
}
