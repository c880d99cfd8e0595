/*
 * Extends the email request into a registration body: the inherited email check, a valid password
 * and non-empty names decide isValid, while toMap adds profile fields and fixed flags.
 */
package com.fenraria.common.network.requests

import com.fenraria.common.models.Gender
import com.fenraria.common.models.isAValidPassword
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.utils.GJTimeUtils
import com.fenraria.common.utils.safeFormat

import java.util.Date

class GJRegisterRequest(email: String) : GJEmailRequest(email) {

    var password: String = ""
    var firstName: String = ""
    var lastName: String = ""
    /**
     * Gender and date of birth are optional and not checked by isValid.
     */
    var gender       : Gender? = null
    var dateOfBirth  : Date?   = null


    override fun isValid(): Boolean {
        return super.isValid() && password.isAValidPassword() && firstName.isNotEmpty() && lastName.isNotEmpty()
    }

    /**
     * Gender goes out as its raw value or null, the birth date is formatted with the date-of-birth
     * API format through safeFormat, and policy, login and user are fixed.
     */
    override val toMap: GJMap get() {
        return (
        super.toMap
        .add("password", password)
        .add("first_name", firstName)
        .add("last_name", lastName)
        .add("sex",this.gender?.rawValue)
        .add("birth_date",GJTimeUtils.dateOfBirthAPIFormat.safeFormat(this.dateOfBirth))
        .add("policy","1")
        .add("login","1")
        .add("user","true")
        )
    }

}
