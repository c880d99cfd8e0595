/*
 * Reads one receipt from a response's receipt section through the shared receiptFrom builder.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getMapOrEmpty
import com.fenraria.common.models.receipts.GJReceipt

public open class GetReceiptResponse(map: GJMap) : GJResponse(map) {
    /**
     * The value is null when receiptFrom rejects the map, for example when it is empty or has no
     * local id.
     */
    public val receipt: GJReceipt? = map.getMapOrEmpty("receipt").let { receiptFrom(
        GJMap(it)) }

}
