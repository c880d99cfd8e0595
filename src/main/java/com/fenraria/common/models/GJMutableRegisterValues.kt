/*
 * Holds the registration values entered so far. It reads them from a GJMap at construction or
 * through set, and writes them back through toMap. Builder fills a map for the constructor.
 * currentStep decides which step comes next from the fields still missing.
 */
package com.fenraria.common.models

import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.models.common.maps.getDate
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.utils.GJTimeUtils
import java.util.Date

private const val FIRST_NAME_KEY = "FIRST_NAME_KEY"
private const val LAST_NAME_KEY = "LAST_NAME_KEY"
private const val GENDER_KEY = "GENDER_KEY"
private const val DATE_OF_BIRTH_KEY = "DATE_OF_BIRTH_KEY"
private const val EMAIL_KEY = "EMAIL_KEY"
private const val kIsPasswordSkipEnabled = "kIsPasswordSkipEnabled"

class GJMutableRegisterValues(map: GJMap) : GJModel(map) {

    constructor() : this(GJMap())

    /**
     * The literal keys equal the private constants above, and dateOfBirth is written as text in
     * GJTimeUtils.dateOfBirthAPIFormat.
     */
    override val toMap: GJMap
        get() = super.toMap.add("FIRST_NAME_KEY", firstName).add("LAST_NAME_KEY", lastName).add("kIsPasswordSkipEnabled", isEmailAndPasswordSkipEnabled).add("GENDER_KEY", gender?.rawValue).let {
            it.add("DATE_OF_BIRTH_KEY", dateOfBirth?.let { date -> GJTimeUtils.dateOfBirthAPIFormat.format(date) })
        }

    /**
     * Every with call writes into one shared map and returns the same Builder, so the calls can be
     * chained before build.
     */
    class Builder {

        private val map: GJMap = GJMap()

        fun withFirstName(firstName:String?) : Builder {
            map.add(FIRST_NAME_KEY, firstName)
            return this
        }

        fun withLastName(firstName : String?) : Builder {
            map.add(LAST_NAME_KEY, firstName)
            return this
        }

        fun withEmail(email:String?) : Builder {
            map.add(EMAIL_KEY, email)
            return this
        }
        /**
         * Properties are read from the map once, at construction, so later with calls do not
         * change an object already built.
         */
        fun build() : GJMutableRegisterValues = GJMutableRegisterValues(map)
    }

    var firstName : String?  = map.getString(FIRST_NAME_KEY, null)
    var isEmailAndPasswordSkipEnabled : Boolean = map.getBool(kIsPasswordSkipEnabled, false)
    var lastName : String?  = map.getString(LAST_NAME_KEY, null)
    var gender : Gender? = Gender.Companion.from(map.getString(GENDER_KEY, null))
    var dateOfBirth : Date? = map.getDate(DATE_OF_BIRTH_KEY, null)

    /**
     * Overwrites every field from extrasMap. A key missing there resets its field to null, or to
     * false for the skip flag.
     */
    fun set(extrasMap: GJMap) {
        this.firstName = extrasMap.getString(FIRST_NAME_KEY, null)
        this.isEmailAndPasswordSkipEnabled = extrasMap.getBool(kIsPasswordSkipEnabled, false)
        this.lastName = extrasMap.getString(LAST_NAME_KEY, null)
        this.gender = Gender.Companion.from(extrasMap.getString(GENDER_KEY, null))
        this.dateOfBirth = extrasMap.getDate(DATE_OF_BIRTH_KEY, null)
    }

    fun clear() {
        firstName = null
        lastName = null
        gender = null
        isEmailAndPasswordSkipEnabled = false
        dateOfBirth = null
    }

    /**
     * With the skip flag set, both names must be valid. Otherwise NAME comes back only when both
     * are invalid, so one valid name is enough. Gender is checked next, then date of birth.
     */
    val currentStep : Step get() {

        if(isEmailAndPasswordSkipEnabled) {
            if(!firstName.isAValidFirstName() || !lastName.isAValidLastName()){
                return Step.NAME
            }
        } else if (!firstName.isAValidFirstName() && !lastName.isAValidLastName()) {
            return Step.NAME
        }
        if(gender == null) {
            return Step.GENDER
        } else if (dateOfBirth == null) {
            return Step.DATE_OF_BIRTH
        }

        return Step.DONE
    }
    /**
     * This is the one-based position of currentStep: NAME gives 1 and DONE gives 4. It never
     * returns null.
     */
    val currentStepIndex : Int?
        get() = (Step.values().indexOf(currentStep) + 1)

    val toFinalized : GJRegisterValues
        get() = GJRegisterValues(toMap)

    /**
     * Carries only the Email type, none of this object's values.
     */
    val toUserCredentials : GJUserCredentials
        get() = GJUserCredentials(GJMap.withKeyValue("type", GJUserCredentials.Type.Email))

    enum class Step {
        NAME,
        GENDER,
        DATE_OF_BIRTH,
        DONE
    }
}
