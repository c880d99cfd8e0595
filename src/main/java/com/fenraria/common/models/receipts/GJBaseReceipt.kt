/*
 * Base receipt model that reads a remote id, a local id and an optional nested error from a GJMap,
 * and writes them back under the same keys. Subclasses call this constructor first, so these three
 * fields are set before their own parsing runs. equals and hashCode use the same three fields.
 */
package com.fenraria.common.models.receipts

import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getLong
import com.fenraria.common.models.common.maps.getMapOrEmpty
import com.fenraria.common.models.common.maps.getString

open class GJBaseReceipt : GJModel {
    val remoteId: GJRemoteId?
    val localId: String
    val error: Error?

    constructor(map: GJMap) : super(map) {
        remoteId =
            GJRemoteId.from(
                map.getLong(kRemoteId)
            )
        // The local id is stored under the signature key.
        localId = map.getString(
            kSignature
        )
        // A missing error entry becomes an empty map. Error.from then yields null unless the entry
        // has a nonzero code, a message and a local id.
        error =
            Error.from(
                GJMap(
                    map.getMapOrEmpty(
                        kError
                    )
                )
            )
    }

    override val toMap: GJMap
        get() {
            var map = super.toMap
            map = map.add(kRemoteId, remoteId?.stringValue)
            map = map.add(kSignature, localId)
            map = map.add(kError, error?.toMap)
            return map
        }

    override fun toString(): String {
        var output = "Receipt with remote id "
        output += remoteId?.stringValue ?: kNoRemoteId
        output += " ($localId)"
        output += if (error == null) {
            ""
        } else {
            "which has error"
        }
        return output
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GJBaseReceipt) return false

        if (localId != other.localId) return false
        if (error != other.error) return false
        if (remoteId != other.remoteId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = remoteId?.hashCode() ?: 0
        result = 31 * result + localId.hashCode()
        result = 31 * result + (error?.hashCode() ?: 0)
        return result
    }

    companion object {
        const val kRemoteId = "id"
        const val kSignature = "signature"
        const val kNoRemoteId = "NO_REMOTE_ID"
        const val kError = "error"
        /**
         * Sentinel that subclasses compare localId against to detect a receipt without a real
         * local id.
         */
        val noLocalId: String = GJMap.defaultUUIDValue.toString()
    }
}
