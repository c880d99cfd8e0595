/*
 * Picks which of four supported countries the device is most likely in, and holds each country's
 * time zone IDs and currency code. Each signal builds its own score map, with every constant at
 * zero except the one it matched. The maps are then summed, and the largest total wins. Weights
 * are 49 for the locale country, 24 each for the time zone and the network country, and 2 for the
 * default. So the locale alone beats time zone plus network, unless the default country also backs
 * those two.
 */
package com.fenraria.common.models

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import java.util.Currency
import java.util.TimeZone

/**
 * timeZoneIds is matched case-insensitively against the device's default zone ID, and its first
 * entry is the country's default zone; currencyISO4217 must be a code Currency.getInstance
 * accepts.
 */
enum class GJCountryCode constructor(val timeZoneIds: Collection<String>, val currencyISO4217: String) {
    GB(listOf("Europe/London", "GMT", "Etc/GMT", "Etc/GMT+0", "GMT+0", "GMT-0", "GMT0", "GB", "GB-Eire", "Greenwich", "Etc/Greenwich"), "GBP"),

    IE(listOf("Europe/Dublin"), "EUR"),

    US(listOf("America/Los_Angeles", "Pacific/Honolulu", "HST",
            "America/Anchorage", "America/Yakutat",
            "PST8PDT", "PDT", "America/Phoenix", "MST", "MST7MDT", "MST7MDT", "CST6CDT", "America/Chicago", "America/New_York", "EST5EDT",
            "America/Indiana/Indianapolis",
            "America/Indiana/Knox",
            "America/Indiana/Marengo",
            "America/Indiana/Petersburg",
            "America/Indiana/Tell_City",
            "America/Indiana/Vevay",
            "America/Indiana/Vincennes",
            "America/Indiana/Winamac",
            "America/Indianapolis"), "USD"),

    IT(listOf("Europe/Rome"), "EUR");

    /**
     * Resolved on first access, then cached.
     */
    val defaultCurrency: Currency by lazy { Currency.getInstance(currencyISO4217) }

    companion object{
        // Scores each country from the default, the locale, the time zone and the phone network; the highest score wins
        fun calculatedCurrentCountryCodeFrom(context: Context) : GJCountryCode {

            // Null when the telephony service is missing or is not a TelephonyManager, and then no
            // country gets network points.
            val phoneNetworkCountryCode = (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkCountryIso
            val pointsByPhoneNetwork : MutableMap<GJCountryCode, Int> = values().associateWith { 0 }.toMutableMap()
            // A substring match that ignores case, so a network ISO of "gb" scores for GB; find
            // stops at the first constant, in declaration order, whose name occurs in the string.
            values().find { phoneNetworkCountryCode != null && phoneNetworkCountryCode.contains(it.name, true) }?.let {
                pointsByPhoneNetwork[it] = pointsByPhoneNetwork[it]?.plus(24) ?: 24
            }

            // On API 24 and above, the first configured locale is read and any failure becomes
            // null; toString then gives "null", which contains no country name.
            val countryStringFromLocale : String = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) context.resources.configuration.locales.runCatching { get(0).country }.getOrNull() else context.resources.configuration.locale.country).toString()
            val pointsByLocale : MutableMap<GJCountryCode, Int> = values().associateWith { 0 }.toMutableMap()
            values().find { countryStringFromLocale.contains(it.name, true) }?.let {
                pointsByLocale[it] = pointsByLocale[it]?.plus(49) ?: 49
            }

            val currentTimeZoneId = TimeZone.getDefault().id
            val pointsByTimeZoneId : MutableMap<GJCountryCode, Int> = values().associateWith { 0 }.toMutableMap()
            // The first country whose list holds the default zone ID scores, so an ID such as
            // "GMT" counts for GB.
            values().find { it.timeZoneIds.any{ it.equals(currentTimeZoneId, true) } }?.let {
                pointsByTimeZoneId[it] = pointsByTimeZoneId[it]?.plus(24) ?: 24
            }

            val pointsByDefaultLocale: MutableMap<GJCountryCode, Int> = values().associateWith { 0 }.toMutableMap()
            default.let {
                pointsByDefaultLocale[it] = pointsByDefaultLocale[it]?.plus(2) ?: 2
            }

            // Each per-signal map holds every constant, so this total has an entry for each
            // country and the !! below cannot meet an empty map.
            val pointsToCheck : MutableMap<GJCountryCode, Int> = mutableMapOf()

            fun Map<GJCountryCode, Int>.addTo(m : MutableMap<GJCountryCode, Int>) {
                forEach { (k, v) ->
                    m[k] = m[k]?.plus(v) ?: v
                }
            }

            listOf(pointsByTimeZoneId, pointsByLocale, pointsByDefaultLocale, pointsByPhoneNetwork).forEach {
                it.addTo(pointsToCheck)
            }

            // maxByOrNull keeps the first maximum it meets, and entries follow enum order, so ties
            // go to the earlier constant. Locale US (49) against time zone and network both GB (24
            // + 24 + 2 = 50) gives GB. With no match at all, GB wins on its 2 points.
            return pointsToCheck.maxByOrNull { (_, points) -> points }!!.key
        }

        val default : GJCountryCode
            get() = GB

        /**
         * Uses the same signals and weights, but returns every total, such as "[GB  26, IE  0, US
         * 49, IT  0]". This is followed by the locale country, the zone ID and the network ISO it
         * read, with "Unknown" for a missing network.
         */
        fun debugCalculatedCurrentCountryCodeFrom(context: Context) : String {

            val debugBuilder : MutableMap<String, Any> = mutableMapOf()

            val countryStringFromLocale : String = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) context.resources.configuration.locales.runCatching { get(0).country }.getOrNull() else context.resources.configuration.locale.country).toString().also {
                debugBuilder["countryStringFromLocale"] = it
            }
            val pointsByLocale : MutableMap<GJCountryCode, Int> = values().associateWith { 0 }.toMutableMap()
            values().find { countryStringFromLocale.contains(it.name, true) }?.let {
                pointsByLocale[it] = pointsByLocale[it]?.plus(49) ?: 49
            }

            val currentTimeZoneId = TimeZone.getDefault().id.also {
                debugBuilder["defaultTimeZoneId"] = it
            }
            val pointsByTimeZoneId : MutableMap<GJCountryCode, Int> = values().associateWith { 0 }.toMutableMap()
            values().find { it.timeZoneIds.any{ it.equals(currentTimeZoneId, true) } }?.let {
                pointsByTimeZoneId[it] = pointsByTimeZoneId[it]?.plus(24) ?: 24
            }

            val phoneNetworkCountryCode = (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkCountryIso.also {
                debugBuilder["networkCountryIso"] = it ?: "Unknown"
            }
            val pointsByPhoneNetwork : MutableMap<GJCountryCode, Int> = values().associateWith { 0 }.toMutableMap()
            values().find { phoneNetworkCountryCode != null && phoneNetworkCountryCode.contains(it.name, true) }?.let {
                pointsByPhoneNetwork[it] = pointsByPhoneNetwork[it]?.plus(24) ?: 24
            }

            val pointsByDefaultLocale: MutableMap<GJCountryCode, Int> = values().associateWith { 0 }.toMutableMap()
            default.let {
                pointsByDefaultLocale[it] = pointsByDefaultLocale[it]?.plus(2) ?: 2
            }


            val pointsToCheck : MutableMap<GJCountryCode, Int> = mutableMapOf()

            fun Map<GJCountryCode, Int>.addTo(m : MutableMap<GJCountryCode, Int>) {
                forEach { (k, v) ->
                    m[k] = m[k]?.plus(v) ?: v
                }
            }

            listOf(pointsByTimeZoneId, pointsByLocale, pointsByDefaultLocale, pointsByPhoneNetwork).forEach {
                it.addTo(pointsToCheck)
            }

            return pointsToCheck.map {
                "${it.key.name}  ${it.value}"
            }.toString() + " - $debugBuilder"
        }
    }
}
