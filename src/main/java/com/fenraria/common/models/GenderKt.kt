@file:JvmName("GenderKt")

package com.fenraria.common.models

import com.fenraria.common.R

val Gender?.registrationDrawableResId get() = when (this)  {
    null -> R.drawable.registration_gender_none
    Gender.Female -> R.drawable.registration_gender_female
    Gender.Male -> R.drawable.registration_gender_male
}

fun Gender?.isValid() = Gender.values().contains(this)
