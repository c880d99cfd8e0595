/*
 * Keeps a running byte total and a last-update time in seconds for each host, persisted as JSON in
 * shared preferences. `preparable.prepareWith` must run before any read or write, because
 * `sharedPreferences` stays unset until then. `increase` reads the stored model, adds to the
 * host's total, stamps the time and writes the whole model back under a mutex. `count` and
 * `getLatestTryTimeStamp` read single entries, and `bytesToStringRepresentation` formats sizes for
 * display.
 */
package com.fenraria.common.network.interceptors

import android.content.Context
import android.content.SharedPreferences
import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getLong
import com.fenraria.common.models.common.maps.getMapOrEmpty
import com.fenraria.common.utils.toGJMap
import com.fenraria.common.utils.interfaces.GJPreparable
import java.text.DecimalFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GJTrafficMonitorStats(map: GJMap) : GJModel(map) {

    companion object {
        private const val kSharedPreferencesName = "GJTrafficMonitorStats"

        /**
         * Serialises each read-modify-write so that two concurrent increases in this process
         * cannot overwrite each other's totals.
         */
        private val increaseMutex = Mutex()

        internal lateinit var sharedPreferences: SharedPreferences

        val preparable = object : GJPreparable {
            override fun prepareWith(context: Context) {
                sharedPreferences = context.getSharedPreferences(kSharedPreferencesName,
                    Context.MODE_PRIVATE
                )
            }
        }

        val empty: GJTrafficMonitorStats by lazy {
            GJTrafficMonitorStats(GJMap())
        }

        val key: String = GJTrafficMonitorStats::class.java.simpleName

        private const val T: Long = 1024L * 1024 * 1024 * 1024
        private const val G: Long = 1024L * 1024 * 1024
        private const val M: Long = 1024L * 1024
        private const val K: Long = 1024L

        /**
         * Picks the largest unit that the value reaches and scales to it. For example, 1536 is
         * below TB, GB and MB but at least 1024, so it gives 1536/1024 = "1.5 KB"; 500 falls
         * through to "500 B".
         */
        fun bytesToStringRepresentation(value: Long): String? {
            // Zero or negative sizes give null, never "0 B".
            if (value <= 0) return null

            val selectedBytesInt: List<Long> = listOf(T, G, M, K, 1)
            val selectedNames: List<String> = listOf("TB", "GB", "MB", "KB", "B")

            for (i in selectedBytesInt.indices) {
                val selectedBytes = selectedBytesInt[i]

                if (value >= selectedBytes) {
                    return format(value, selectedBytes, selectedNames[i])
                }
            }
            return null
        }

        private fun format(bytes: Long, divider: Long, name: String): String? {
            if (bytes <= 0 || divider <= 0) return null

            val value = bytes.toDouble()
            val result = if (divider > 1) (value / divider.toDouble()) else value

            // Keeps at most one decimal digit, with grouping separators; the symbols follow the
            // default locale.
            val formatter = DecimalFormat("#,##0.#")

            val resultString = formatter.format(result)

            return "$resultString $name"
        }

        suspend fun increase(endpoint: String?, bytes: Long?) {
            // The shared-preferences read and write run on the IO dispatcher while the lock is
            // held.
            return increaseMutex.withLock { withContext(Dispatchers.IO) {
                if (endpoint == null) return@withContext
                val model = GJTrafficMonitorStats.read()

                val currentValue = model.trafficBytesForUrlHost.getLong(endpoint, 0)
                // A null byte count adds nothing, but the host's timestamp below is still
                // refreshed.
                val newValue = currentValue + (bytes ?: 0)
                val newCountMap = model.trafficBytesForUrlHost
                    .toMutableMap()
                    .also { it[endpoint] = newValue }.toMap()

                val newTimeStampMap = model.timestampForReceiptSignature
                    .toMutableMap()
                    .also { it[endpoint] = (System.currentTimeMillis() / 1000).toInt() }.toMap()

                // Rebuilds the model using the same "count" and "timeStamp" keys that the
                // constructor reads, so `read` can load the written JSON back.
                GJTrafficMonitorStats(
                    GJMap
                        .withKeyValue("count", newCountMap)
                        .add("timeStamp", newTimeStampMap)
                ).write()
            } }
        }

        /**
         * Returns the stored byte total for a host, or 0 for a null or unknown host.
         */
        fun count(signature: String?): Long {
            if (signature == null) return 0
            val model = GJTrafficMonitorStats.read()
            return model.trafficBytesForUrlHost.getLong(signature, 0)
        }

        /**
         * Returns the seconds-since-epoch time of the host's last `increase`, or 0 if the host is
         * null or has none.
         */
        fun getLatestTryTimeStamp(signature: String?): Int {
            if (signature == null) return 0
            val model = GJTrafficMonitorStats.read()
            return model.timestampForReceiptSignature.getInt(signature, 0)!!
        }
    }

    // Count
    val trafficBytesForUrlHost: GJMap = map.getMapOrEmpty("count").toGJMap

    // timeStamp
    val timestampForReceiptSignature: GJMap = map.getMapOrEmpty("timeStamp").toGJMap

    override val toMap: GJMap get() {
        return GJMap
            .withKeyValue("count", trafficBytesForUrlHost.toMap())
            .add("timeStamp", timestampForReceiptSignature.toMap())

    }
}
