/*
 * Adds per-country defaults and a per-currency minimum claim amount as extension properties. The
 * defaults are a time zone, a map position and a lookup from text.
 */
@file:JvmName("GJCountryCodeKt")

package com.fenraria.common.models

import com.google.android.gms.maps.model.LatLng
import com.fenraria.common.models.common.GJMoneyAmount
import java.math.BigDecimal
import java.util.Currency
import java.util.TimeZone

/**
 * Takes the first ID in the country's list, for example Europe/London for GB and
 * America/Los_Angeles for US.
 */
val GJCountryCode.defaultTimeZone: TimeZone
    get() = TimeZone.getTimeZone(this.timeZoneIds.first())

val GJCountryCode.defaultLocation: LatLng
    get() = when (this){
        GJCountryCode.GB -> LatLng(51.508056, -0.128056)
        GJCountryCode.US -> LatLng(40.757, -73.986)
        GJCountryCode.IE -> LatLng(53.339722, -6.249167)
        GJCountryCode.IT -> LatLng(41.890278, 12.492222)
    }

val String.toCountryCodeOrDefault : GJCountryCode
    get() = GJCountryCode.values().firstOrNull { it.name.equals(this, true) } ?: GJCountryCode.default

/**
 * Chosen by currency code: USD gives 2.0, while GBP, EUR and any other currency give 1.5, always
 * in the receiving currency.
 */
val Currency.lesserClaimMoneyValue : GJMoneyAmount get() = when (currencyCode){
    GJCountryCode.GB.currencyISO4217 -> {
         GJMoneyAmount(BigDecimal(1.5), this)
    }
    GJCountryCode.US.currencyISO4217 -> {
        GJMoneyAmount(BigDecimal(2.0), this)
    }
    GJCountryCode.IE.currencyISO4217 -> {
        GJMoneyAmount(BigDecimal(1.5), this)
    }
    GJCountryCode.IT.currencyISO4217 -> {
         GJMoneyAmount(BigDecimal(1.5), this)
    }
    else -> {
        GJMoneyAmount(BigDecimal(1.5), this)
    }
}
