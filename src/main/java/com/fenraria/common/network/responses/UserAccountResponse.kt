/*
 * Picks the first non-empty map in the account list as payment details and keeps it only when it
 * reports itself valid. Otherwise paymentDetails is null.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.PaymentDetails
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getListOrEmpty

class UserAccountResponse(map: GJMap) : GJResponse(map) {
    val paymentDetails =
        map
            .getListOrEmpty(kAccount)
            .filterIsInstance<Map<*, *>>()
            .filter { it.isNotEmpty() }
            .firstOrNull()
            ?.let { paymentDetails ->
                PaymentDetails(GJMap(paymentDetails)).takeIf { it.isValid }
            }

    companion object {
        private const val kAccount = "account"
    }
}
