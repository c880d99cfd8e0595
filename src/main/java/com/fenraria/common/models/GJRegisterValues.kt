/*
 * Wraps a map of registration form values, reading first and last name, gender, date of birth and
 * a flag that skips the name, email and password steps. isValid then requires gender and birth
 * date in every case, plus validated names when the flag is off. toMap writes the fields back
 * under the same keys, with the date formatted for the API, and toMutable builds its editable copy
 * from that map.
 */
package com.fenraria.common.models

import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.models.common.maps.getDate
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.utils.GJTimeUtils
import java.util.Date

class GJRegisterValues constructor(map: GJMap) : GJModel(map) {
    
    companion object {
        const val kIsPasswordSkipEnabled = "kIsPasswordSkipEnabled"

        const val kFirstName = "FIRST_NAME_KEY"

        const val kLastName = "LAST_NAME_KEY"
        const val kDateOfBirth = "DATE_OF_BIRTH_KEY"
        const val kEmail = "EMAIL_KEY"
        const val kPassword = "PASSWORD_KEY"
        const val kGender = "GENDER_KEY"
        
    }
    
    val isNameEmailAndPasswordSkipEnabled = map.getBool(kIsPasswordSkipEnabled, defaultValue = false)
    
    val firstName = map.getString(kFirstName, default = null)
    val lastName = map.getString(kLastName, default = null)
    /**
     * Case-insensitive match, so "MALE" gives Male and unknown or missing text gives null.
     */
    val gender = Gender.from(map.getString(kGender, default = null))
    val dateOfBirth:Date? = map.getDate(kDateOfBirth, null)
    val isValid: Boolean
        get() {
            if (this.isNameEmailAndPasswordSkipEnabled) {
                return this.gender != null && this.dateOfBirth != null
            } else {
                // The name checks receive the possibly null stored strings as they are.
                return this.firstName.let { it.isAValidFirstName() } && this.lastName.let { it.isAValidLastName() } && this.gender != null && this.dateOfBirth != null
            }
        }

    val toMutable get() = GJMutableRegisterValues(map = toMap)

    override val toMap: GJMap
        get() = super.toMap.add(kFirstName, firstName).add(kLastName, lastName).add(kIsPasswordSkipEnabled, isNameEmailAndPasswordSkipEnabled)
                .add(kGender, gender?.rawValue)
                .add(kDateOfBirth, dateOfBirth?.let { GJTimeUtils.dateOfBirthAPIFormat.format(it) })
        
    
    /**
     * Builds credentials whose map holds just the Email type; no name, email or password is copied
     * from these values.
     */
    val toUserCredentials: GJUserCredentials
        get() = GJUserCredentials(
                GJMap.withKeyValue(GJUserCredentials.kType, GJUserCredentials.Type.Email.name)
        )

}
