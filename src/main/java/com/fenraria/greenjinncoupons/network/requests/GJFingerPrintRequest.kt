/*
 * Wraps a fingerprint dictionary in a request. The dictionary's map is sent nested under a single
 * top-level key.
 */
package com.fenraria.greenjinncoupons.network.requests

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.network.requests.GJRequest
import com.fenraria.greenjinncoupons.models.GJFingerprintDictionary

class GJFingerPrintRequest(private val fingerPrintDictionary: GJFingerprintDictionary) : GJRequest() {
    override fun isValid(): Boolean
        = fingerPrintDictionary != null

    /**
     * The payload has one entry, e.g. {"fingerprint": {"ip": ..., "timezone": ..., "platform":
     * "Android"}}.
     */
    override val toMap: GJMap
        get() = GJMap.withKeyValue("fingerprint", fingerPrintDictionary.toMap)
}
