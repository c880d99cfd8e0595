/*
 * Reads a page of receipts together with the pagination flags used to request the next page.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.common.maps.getMapOrEmpty
import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.utils.toGJMap

public open class GetReceiptsResponse(map: GJMap) : GJResponse(map) {
    /**
     * Only the first element of the receipts list is read, as a map whose keys are ignored. Each
     * value that is a map goes to receiptFrom, and any rejected receipt is dropped.
     */
    public val receipts: Collection<GJReceipt> = map.getListOrEmpty("receipts")
        .firstOrNull()
        ?.let { it as? Map<*, *> }
        ?.entries
        ?.mapNotNull { it.value as? Map<*, *> }
        ?.map { GJMap(it) }
        ?.mapNotNull { receiptFrom(it) }
        ?: listOf()

    /**
     * Defaults to false when pagination_data or has_next_pages is missing, so paging stops.
     */
    public val hasMorePages: Boolean = map.getMapOrEmpty("pagination_data").toGJMap.getBool("has_next_pages", false)

    /**
     * Falls back to 0 when end_cursor is missing or null.
     */
    public val endCursor: Int = map.getMapOrEmpty("pagination_data").toGJMap.getInt("end_cursor", 0) ?: 0
}
