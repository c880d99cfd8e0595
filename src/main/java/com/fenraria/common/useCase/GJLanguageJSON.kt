/*
 * Loads a JSON asset into a map-backed model and reads lists of title and message pairs from its
 * GB section. Callers build it with from, then call string with a key.
 */
package com.fenraria.common.useCase

import android.content.Context
import com.fenraria.common.models.GJCountryCode
import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.common.maps.getMapOrEmpty

class GJLanguageJSON(val map: GJMap) : GJModel(map) {

    companion object {
        private var gbLanguageKey = GJCountryCode.GB.name

        /**
         * Appends .json to fileName, so passing alerts opens the asset alerts.json; use closes the
         * reader once the whole text is read.
         */
        fun from(fileName: String, context: Context): GJLanguageJSON {
            val string = readAsset(context, "$fileName.json")
            return GJLanguageJSON(GJMap(string))
        }

        private fun readAsset(context: Context, fileName: String): String {
            return context.assets.open(fileName).bufferedReader().use { it.readText() }
        }
    }

    fun string(key: String): List<GJNotificationTitleMessage> {
        val map = GJMap(map.getMapOrEmpty(gbLanguageKey))
        // Elements that are not maps are dropped before each remaining map becomes a
        // GJNotificationTitleMessage.
        return map.getListOrEmpty(key).filterIsInstance<Map<String, String>>().map(::GJMap)
            .map { GJNotificationTitleMessage.from(it) }
    }
}
