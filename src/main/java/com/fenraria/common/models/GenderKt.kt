/*
 * Maps a nullable gender to its registration image, with a distinct image for none, and treats
 * only non-null genders as valid.
 */
@file:JvmName("GenderKt")

package com.fenraria.common.models

import androidx.annotation.DrawableRes
import com.fenraria.common.R

@DrawableRes fun Gender?.getRegistrationDrawableResId() = when (this)  {
    null -> R.drawable.registration_gender_none
    Gender.Female -> R.drawable.registration_gender_female
    Gender.Male -> R.drawable.registration_gender_male
}

fun Gender?.isValid() = Gender.values().contains(this)
