package com.fenraria.common.models.notifications

/* Returns the value as an Int if it is a positive number, otherwise null. */
internal fun Any?.toValidSizeOrNull(): Int? = (this as? Number)?.toInt()?.takeIf { it > 0 }
