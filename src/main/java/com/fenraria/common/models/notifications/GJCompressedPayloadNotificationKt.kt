package com.fenraria.common.models.notifications

/* Returns the value as an Int if it is a positive number (or a string of one, as push data carries it), otherwise null. */
internal fun Any?.toValidSizeOrNull(): Int? = (this as? Number ?: (this as? String)?.toIntOrNull())?.toInt()?.takeIf { it > 0 }
