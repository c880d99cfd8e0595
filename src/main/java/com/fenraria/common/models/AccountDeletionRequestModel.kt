/*
 * Wraps an account deletion request held in a map. It reads the request date, the execution date
 * and an abort flag from snake_case keys, and toMap writes those same keys back on top of the base
 * model's map.
 */
package com.fenraria.common.models

import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.models.common.maps.getDate
import java.util.Date

class AccountDeletionRequestModel(map: GJMap): GJModel(map) {
    val requestAt: Date? = map.getDate(krequestAt, null)
    val toExecuteAt: Date? = map.getDate(ktoExecuteAt, null)
    val abortEnabled: Boolean = map.getBool(kabortEnabled)

    /**
     * Active only when both dates were present and read as dates. The abort flag plays no part, so
     * a request with abortEnabled false can still be active.
     */
    val isActive: Boolean
        get() = requestAt != null && toExecuteAt != null

    override val toMap: GJMap get() =
        super.toMap
            .add(krequestAt, requestAt)
            .add(ktoExecuteAt, toExecuteAt)
            .add(kabortEnabled, abortEnabled)

    companion object {
        private const val krequestAt = "requested_at"
        private const val ktoExecuteAt = "to_execute_at"
        private const val kabortEnabled = "abort_enabled"
    }
}
