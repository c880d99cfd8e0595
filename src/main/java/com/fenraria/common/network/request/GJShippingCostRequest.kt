/*
 * Wraps a post code for a shipping cost query, valid only when it passes the UK post code check.
 */
package com.fenraria.common.network.request

import com.fenraria.common.network.requests.GJRequest
import com.fenraria.common.utils.isValidUKPostCode

class GJShippingCostRequest(private val postCode: String): GJRequest() {

    override fun isValid() = postCode.isValidUKPostCode()


}
