/*
 * Carries the serialized payment data and checkout id for paying an e-commerce order, checked by
 * isValid before toMap sends them.
 */
package com.fenraria.common.network.request

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.network.requests.GJRequest

class GJECommerceOrderPaymentRequest(
    private val paymentDataToJson: String?,
    private val checkoutId: String?
) : GJRequest() {

    override fun isValid(): Boolean {
        return (
            !checkoutId.isNullOrEmpty()
            && !paymentDataToJson.isNullOrEmpty())
    }

    override val toMap: GJMap get() {
        // The payment data string goes out under the payment_token key, next to checkout_id, on
        // top of the base map.
        return super.toMap
            .add("payment_token",paymentDataToJson)
            .add("checkout_id",checkoutId)
    }

}
