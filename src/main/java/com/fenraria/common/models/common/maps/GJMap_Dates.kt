/*
 * Tries a stored Date, then a Number via getToDate, then the string through every GJTimeUtils
 * formatter; the first successful parse wins, else defaultDate.
 */
package com.fenraria.common.models.common.maps

import com.fenraria.common.utils.GJTimeUtils
import com.fenraria.common.utils.getToDate
import java.util.Date

fun GJMap.getDate(key: String, defaultDate: Date?): Date? = this.get(key) as? Date? ?: (this.get(key) as? Number?)?.let {
    it.getToDate()
} ?: getString(key, null)
    ?.let { dateString ->
        GJTimeUtils.sortedDateFormatters.mapNotNull {
            runCatching { it.parse(dateString) }.getOrNull()
        }.firstOrNull()
    } ?: defaultDate
