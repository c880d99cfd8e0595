/*
 * Builds the body of a sign-in connect request. A fixed policy value and user flag, the country
 * code name and optional registration values are added to the base request map.
 */
package com.fenraria.common.network.responses

import com.fenraria.common.models.GJCountryCode
import com.fenraria.common.models.common.Email
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.network.requests.GJRequest

class GJAppleConnectRequest(
    private val token: String,
    private val uniqueId: String,
    private val firstName: String?,
    private val lastName: String?,
    private val email: Email?,
    private val countryCode: GJCountryCode
) : GJRequest() {

    override val toMap: GJMap
        get() = super.toMap
            .add("token", token)
            .add("policy", "1")
            .add("user", "true")
            .add("country_code", countryCode.name)
            .add(
                "registration_values",
                registrationValuesMap
            )

    /**
     * Registration values are built only when an email is known. Without one the whole block is
     * null, even if names are set.
     */
    private val registrationValuesMap: GJMap?
        get() {
            if (email == null) {
                return null
            }

            return GJMap.withKeyValue("first_name", firstName)
                .add("last_name", lastName)
                .add("email", email.toString())
        }

    override fun isValid(): Boolean {
        return token.length > 0 && uniqueId.length > 0
    }
}
