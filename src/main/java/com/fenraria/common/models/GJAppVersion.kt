/*
 * Models an app version as major, minor and patch integers read from a map, with ordering,
 * equality and a dotted string form. fromString builds versions from text such as the installed
 * package's version name. The companion helpers read the installed version and version code, and
 * the last version the user was notified of, which is kept in GJSharedSettings. When no notified
 * version is stored, they fall back to 1.0.0.
 */
package com.fenraria.common.models

import android.content.Context
import android.os.Build
import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.utils.GJSharedSettings

class GJAppVersion(
    map: GJMap
) : GJModel(map), Comparable<GJAppVersion> {

    val major = map.getInt(kmajor)
    val minor = map.getInt(kminor)
    val patch = map.getInt(kpatch)

    /**
     * Always exactly three entries, in the same order as keys. compareTo, stringValue and toMap
     * all depend on that order.
     */
    private val parts = listOf(major, minor, patch)

    // Demand computation and therefore create the string value lazy so it only is computed when needed
    val stringValue: String by lazy {
        parts.joinToString(".")
    }

    override fun toString(): String = stringValue

    /**
     * Compares components from left to right, and the first one that differs decides. For example,
     * 1.10.0 against 1.9.3 has equal majors, then minor 10 > 9 returns 1 without looking at patch.
     * Missing components count as 0.
     */
    override fun compareTo(other: GJAppVersion): Int {
        // A missing other version (e.g. null passed from Java) counts as smaller
        val otherParts = other?.parts ?: return 1
        for (i in 0 until maxOf(parts.size, otherParts.size)) {
            val partA = parts.getOrElse(i) { 0}
            val partB = otherParts.getOrElse(i) { 0 }
            when {
                partA < partB -> return -1
                partA > partB -> return 1
            }
        }

        // If all components are equal, the versions are equal
        return 0
    }

    /**
     * Each part is stored under the key at the same index, so major goes under "major". This
     * relies on parts and keys having equal length and order.
     */
    override val toMap: GJMap get() = super.toMap
        .apply { putAll(parts.mapIndexed { index, i ->
            GJAppVersion.keys[index] to i
        }.toMap()) }

    /**
     * Equality goes through the dotted string, which matches hashCode and matches compareTo
     * returning 0, since both compare the same three integers.
     */
    override fun equals(other: Any?): Boolean = stringValue == (other as? GJAppVersion)?.stringValue

    override fun hashCode(): Int = stringValue.hashCode()

    companion object {
        private const val kmajor = "major"
        private const val kminor = "minor"
        private const val kpatch = "patch"

        val keys = listOf(kmajor, kminor, kpatch)

        // Demand computation and therefore create the really old value lazy so it only is computed when needed
        val reallyOldVersion: GJAppVersion by lazy {
            GJAppVersion.fromString("1.0.0")
        }

        // Any failure returns null. This includes a missing package or a null versionName, because
        // the !! throws inside the try.
        fun current(context: Context): GJAppVersion? {
            try {
                return GJAppVersion.fromString(context.getPackageManager().getPackageInfo(context.packageName, 0).versionName!!)
            } catch (_: Throwable) {
                return null
            }
        }

        fun currentVersionCode(context: Context): Long? {
            try {
                // Below API 28 this uses the int versionCode, widened to Long. From API 28 on, it
                // uses longVersionCode.
                return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    context.getPackageManager().getPackageInfo(context.packageName, 0).versionCode.toLong()
                } else {
                    context.getPackageManager().getPackageInfo(context.packageName, 0).longVersionCode
                }
            } catch (_: Throwable) {
                return null
            }
        }

        val lastNotifiedOrReallyOldVersion: GJAppVersion
            get() = GJSharedSettings.lastAppVersionNotified ?: reallyOldVersion

        fun setLastNotifiedOrReallyOldVersion(value: GJAppVersion) {
            GJSharedSettings.lastAppVersionNotified = value
        }

        fun fromString(versionString: String): GJAppVersion {
            val realResult = if (versionString.matches(Regex("""\d+(?:\.\d+)+"""))) {
                versionString.split(".").take(keys.size)
                    .mapIndexed { index, s ->
                        val fallbackValue = 0
                        keys[index] to (s.toIntOrNull() ?: fallbackValue)
                    }.toMap()
            } else {
                null
            }

            return GJAppVersion(GJMap(realResult))
        }
    }
}
