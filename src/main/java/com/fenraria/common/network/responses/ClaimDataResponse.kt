/*
 * Reads the first entry of the claim_data list as a claim data model and makes sure its currency
 * is a recognised ISO 4217 code.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.GJClaimData
import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.common.maps.getString
import java.util.Currency

class ClaimDataResponse(map: GJMap): GJResponse(map) {

    /**
     * A missing entry, or one that is not a map, gives an empty map and so a null claimData.
     * Emptiness must be checked before the currency is added, because adding it makes the map
     * non-empty.
     */
    val claimData: GJClaimData? = GJMap(map.getListOrEmpty(kClaimData).firstOrNull() as? Map<String, Any?>).let { originalGJMap ->

        val hasNoClaimData = originalGJMap.isEmpty()

        // Keep a valid ISO 4217 currency code, or fall back to the default one
        originalGJMap.add(
            "currency",
            try {
                val currencyCode = originalGJMap.getString("currency", null)
                // A null or unrecognised code makes getInstance throw. The catch turns that into
                // null, so the default currency is stored instead.
                Currency.getInstance(currencyCode).currencyCode
            } catch (e: Exception) { null } ?: GJMoneyAmount.defaultCurrencyISO4217
        )

        if (hasNoClaimData) null else GJClaimData(originalGJMap)
    }

    companion object {
        private const val kClaimData = "claim_data"
    }
}
