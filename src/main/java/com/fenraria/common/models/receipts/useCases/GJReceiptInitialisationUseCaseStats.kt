/*
 * Tracks, per receipt signature, a retry count and the latest try time in seconds, held as two
 * string-keyed maps. In the companion, increase reads the current stats, bumps one signature's
 * count and timestamp, and writes a rebuilt stats object back. count and getLatestTryTimeStamp
 * read single values and fall back to 0. The preparable's prepareWith must run before
 * sharedPreferences is used, since that lateinit field is only assigned there.
 */
package com.fenraria.common.models.receipts.useCases

import android.content.Context
import android.content.SharedPreferences

import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getMapOrEmpty
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.utils.toGJMap
import com.fenraria.common.utils.interfaces.GJPreparable

/*
Think about this stats as a formula:
 Retries For Receipt: Int = count
 Latest Try Date: Int (in seconds) = timeStamp
* */

class GJReceiptInitialisationUseCaseStats(map: GJMap) : GJModel(map) {


    val countForReceiptSignature : GJMap = map.getMapOrEmpty(kCount).toGJMap // [String : Int]
    val timestampForReceiptSignature : GJMap = map.getMapOrEmpty(kTimeStamp).toGJMap // [String : Int]

    /**
     * Writes both maps back under the same keys the constructor reads, so a stats object rebuilt
     * from this map holds the same counts and timestamps.
     */
    override val toMap: GJMap get() {
        return GJMap.withKeyValue(kCount, countForReceiptSignature.toMap())
            .add(kTimeStamp, timestampForReceiptSignature.toMap())
    }

    companion object{
        private const val kSharedPreferencesName = "GJReceiptInitialisationUseCaseStats"
        private const val kCount = "count" // example = { "SignatureOne" : 1, "AnotherSig" : 5, ...}
        private const val kTimeStamp = "timeStamp" // example = { "SignatureOne" : 6236236235, "AnotherSig" : 5799458768, ...}
        /**
         * Reading this before prepareWith has run throws UninitializedPropertyAccessException.
         */
        internal lateinit var sharedPreferences: SharedPreferences
        internal const val key = kSharedPreferencesName
        fun getKey() : String { return key; }

        val preparable : GJPreparable = object : GJPreparable{
            override fun prepareWith(context: Context) {
                sharedPreferences = context.getSharedPreferences(
                    kSharedPreferencesName,
                    Context.MODE_PRIVATE)
            }
        }

        val empty by
        lazy {
            GJReceiptInitialisationUseCaseStats(GJMap())
        }

        fun increase(forReceiptSignature : String?){

            // A null signature is ignored, and nothing is read or written.
            if (forReceiptSignature == null){
                return
            }

            val readed = read()
            val currentCount = readed.countForReceiptSignature.getInt(forReceiptSignature, 0)!!
            // Milliseconds are divided down to whole seconds and narrowed to Int, matching the
            // stored timestamp values.
            val currentTime = (System.currentTimeMillis() / 1000).toInt()

            // A signature never seen before starts from the default 0, so its first call stores 1,
            // while one at 4 becomes 5.
            val editedCount = currentCount + 1
            val editedTimestamp = currentTime

            val mutableCountForReceipt = readed.countForReceiptSignature.toMutableMap()
            mutableCountForReceipt[forReceiptSignature] = editedCount

            val mutableTimeStampForReceiptSignature = readed.timestampForReceiptSignature.toMutableMap()
            mutableTimeStampForReceiptSignature[forReceiptSignature] = editedTimestamp

            // Only this signature's entries change; every other signature's count and timestamp is
            // carried over from the copied maps.
            val editedStats = GJReceiptInitialisationUseCaseStats(
                GJMap.withKeyValue(kCount, mutableCountForReceipt.toMap())
                    .add(kTimeStamp, mutableTimeStampForReceiptSignature.toMap())
            )


            editedStats.write()

        }

        fun count(forReceiptSignature : String?) : Int{
            // A null signature and a missing entry both yield 0.
            if (forReceiptSignature == null) return 0
            return read().countForReceiptSignature.getInt(forReceiptSignature, 0)!!
        }

        fun getLatestTryTimeStamp(forReceiptSignature : String?) : Int{
            if (forReceiptSignature == null) return 0
            return read().timestampForReceiptSignature.getInt(forReceiptSignature, 0)!!
        }



    }

}
