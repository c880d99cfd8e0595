/*
 * Models a user profile read from a map, along with the checks used around it. Fields are parsed
 * once in the constructor, and toMap writes them back. equals and hashCode both go through toMap,
 * so two users compare by map contents rather than by identity. from() rejects maps without a
 * nonzero id. The top-level helpers check password and name input and flag profiles that still
 * need completing.
 */
package com.fenraria.common.models

import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getDate
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.models.common.maps.getLong
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.models.persistence.doAND
import com.fenraria.common.utils.isEmail
import com.fenraria.common.utils.replaceFirstWith

import java.util.Currency
import java.util.regex.Pattern
import com.fenraria.common.utils.compare
import java.util.Date

class UserInfo(map: GJMap) : GJModel(map) {

  val id = map.getLong(kId, 0L)
  val email = map.getString(EMAIL)
  val firstName = map.getString(FIRST_NAME)
  val lastName = map.getString(LAST_NAME)
  val gender = Gender.from(map.getString(kGender))
  val countryCode = map.getString(kCountryCode).toCountryCodeOrDefault
  val birthDate = map.getDate(BIRTH_DATE, null)
  val imageUrl = map.getString(kImageURL)
  val createdDate = map.getDate(kCreated, null)
  val isInfluencer = map.getBool(kIsInfluencer, false)
  /**
   * Computed from the email text on first access, unlike isEmailValidated, which comes from the
   * map and defaults to true when absent.
   */
  val isEmailValid: Boolean by lazy { email.isEmail() }
  val isEmailValidated = map.getBool(kIsEmailValidated, true)

  val fullName get() = firstName + " " + lastName

  val preferredCurrency: Currency get() = countryCode.defaultCurrency

  override val toMap: GJMap
    get() =  super.toMap
      .add(kId, id)
      .add(EMAIL, email)
      .add(FIRST_NAME, firstName)
      .add(LAST_NAME, lastName)
      .add(kGender, gender?.rawValue)
      .add(BIRTH_DATE, birthDate?.time)
      .add(kImageURL, imageUrl)
      .add(kCreated, createdDate)
      .add(kIsInfluencer, isInfluencer)
      .add(kCountryCode, countryCode.name)
      .add(kIsEmailValidated, isEmailValidated)

  // Equal when every entry of this map matches the same key in the other user's map
  override fun equals(other: Any?): Boolean {
    // Returns false when other is null or not a UserInfo.
    return (other as? UserInfo)?.toMap
      ?.let { this to it }
      ?.replaceFirstWith { it.first.toMap }
      ?.let { pair -> pair.first.map { (key, value) -> value == pair.second[key] }.doAND() }
      ?: false
  }

  override fun hashCode(): Int = toMap.hashCode()

  companion object {
    val passwordPattern by lazy { Pattern.compile("([^a-zA-Z]+)") }

    const val minPasswordLength = 8
    const val kId = "id"
    const val EMAIL = "email"
    const val FIRST_NAME = "first_name"
    const val LAST_NAME = "last_name"
    const val BIRTH_DATE = "birth_date"
    const val kImageURL = "avatar_url"
    const val kGender = "sex"
    const val kCreated = "created"
    const val kIsInfluencer = "is_influencer"
    const val kCountryCode = "country_code"
    const val kIsEmailValidated = "is_email_validated"
    const val REFERRAL_CODE = "referral_code"
    const val REFERRAL_GET = "referral_get"
    const val REFERRAL_GIVE = "referral_give"
    const val REFERRAL_URL = "referral_url"
    const val REFERRAL_COUNTER_TOTAL = "referral_counter_total"
    const val REFERRAL_COUNTER_ACCEPTED = "referral_counter_accepted"
    const val sharedPreferenceKey = "UserInfo"

    val keys: List<String> = listOf(kId, EMAIL, FIRST_NAME, LAST_NAME,
      kGender, BIRTH_DATE, kCreated, REFERRAL_CODE, REFERRAL_GET,
      REFERRAL_GIVE, REFERRAL_URL, REFERRAL_COUNTER_TOTAL, REFERRAL_COUNTER_ACCEPTED, kCountryCode, kIsEmailValidated)

    fun from(map: GJMap): UserInfo? {
      // A missing id reads as 0, so it fails the same way as an explicit zero.
      fun isValid(map: GJMap): Boolean { return (map.getLong(UserInfo.kId, 0L) != 0L) }
      return if (isValid(map)) UserInfo(map) else null
    }
  }

}

/**
 * Needs at least eight characters and at least one character outside a-z and A-Z, so "password"
 * fails and "password1" passes.
 */
fun String?.isAValidPassword(): Boolean =
    this != null && length >= 8 && UserInfo.passwordPattern.matcher(this).find()

fun String?.isAValidFirstName(): Boolean =
    this != null && length > 0

fun String?.isAValidLastName(): Boolean =
    this != null && length > 0

/**
 * Also true for a null user, because a missing birth date falls through to the final true. Empty
 * or "fake"-containing names and an empty email count as well.
 */
fun UserInfo?.isToComplete(): Boolean =
    this?.email?.isEmpty() == true ||
            this?.firstName?.isEmpty() == true ||
            this?.lastName?.isEmpty() == true ||
            this?.firstName.isFake() ||
            this?.lastName.isFake() ||
            this?.birthDate?.let { bd -> bd.compare(Date()) == Triple(0, 0, 0) } ?: true

/**
 * The check is case-insensitive, so "FakeName" counts, and null gives false.
 */
fun String?.isFake(): Boolean =
    this?.lowercase()?.contains(other = "fake") ?: false
