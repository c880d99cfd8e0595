/*
 * Builds the body of a request that updates a user's profile by adding each nullable field to the
 * base request map under its own key. The last name is sent twice, as last_name and as sort_code.
 */
package com.fenraria.common.network.requests

import com.fenraria.common.models.common.maps.GJMap

class GJUpdateUserRequest(
    val firstName: String?,
    val lastName: String?,
    val gender: String?,
    val birthDate: String?
) : GJRequest() {

    override val toMap: GJMap
        get() = super.toMap.add("first_name", firstName).add("last_name", lastName).add("sort_code", lastName).add("sex", gender).add("birth_date", birthDate)

    override fun isValid(): Boolean {
        return super.toMap != null
    }

}
