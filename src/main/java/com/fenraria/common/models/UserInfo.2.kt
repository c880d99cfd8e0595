package com.fenraria.common.models

import com.fenraria.common.utils.compare
import java.util.Date

fun String?.isAValidPassword(): Boolean =
    this != null && length >= 8 && UserInfo.passwordPattern.matcher(this).find()

fun String?.isAValidFirstName(): Boolean =
    this != null && length > 0

fun String?.isAValidLastName(): Boolean =
    this != null && length > 0

/**
 * A null user or null birthDate counts as needing completion; a null email or name alone does not.
 */
fun UserInfo?.isToComplete(): Boolean =
    this?.email?.isEmpty() == true ||
            this?.firstName?.isEmpty() == true ||
            this?.lastName?.isEmpty() == true ||
            this?.firstName.isFake() ||
            this?.lastName.isFake() ||
            this?.birthDate?.let { bd -> compare(bd, Date()) == Triple(0, 0, 0) } ?: true

fun String?.isFake(): Boolean =
    this?.lowercase()?.contains(other = "fake") ?: false
