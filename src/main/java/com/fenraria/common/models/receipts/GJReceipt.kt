/*
 * GJReceipt reads the reward, paid and claimed flags, a rejection message and two dates from a
 * GJMap on construction, and writes them back through toMap on top of GJInitialisedReceipt's map.
 * The companion functions look up a stored receipt by local id, rebuild it from an edited copy of
 * its map, and save it with GJCollectionsManager.suspendableCreateOrUpdate, keyed by local id.
 * eventsDispatcher registers its notifyRegisteredBlocks with GJCollectionsManager under the
 * class's simple name, and dispatches the set of all stored receipts.
 */
package com.fenraria.common.models.receipts

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.models.common.maps.getDate
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.models.common.maps.toInt
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.utils.GJLogger
import com.fenraria.common.utils.liveData.GJLiveDataDispatcher
import java.util.Collections
import java.util.Date

open class GJReceipt(map: GJMap): GJInitialisedReceipt(map) {

    companion object {

        const val kIsReward = "is_reward"
        const val kPaid = "paid"
        const val kClaimed = "claimed"
        const val kShopId = "shop_id"
        const val kPrice = "price"
        const val kCurrency = "currency"
        const val kRejectedMessage = "rejected_message"
        const val kModified = "modified"
        const val kReopenedExpireDate = "reopen_expire_date"

        /**
         * The registration in the init block runs once, when this dispatcher object is built
         * during the companion's initialisation.
         */
        val eventsDispatcher: GJLiveDataDispatcher<Collection<GJReceipt>> = object: GJLiveDataDispatcher<Collection<GJReceipt>>() {

            init {
                GJCollectionsManager.registerOnUpdateBlock(GJReceipt::class.java.simpleName, notifyRegisteredBlocks)
            }

            override suspend fun dataToDispatch(): Collection<GJReceipt> {
                // Draining into a Set drops receipts that compare equal, using equals below, which
                // ignores modified and shopId.
                return suspendableAllSequence().toSet()
            }
        }

        /**
         * Returns false when remoteId is null or no receipt has localId; otherwise returns the
         * save result. The rebuilt map sets "id" to the remote id's string and "signature" to the
         * local id, so the saved receipt keeps both.
         */
        suspend fun updateRemoteIdOfReceiptWithLocalId(remoteId: GJRemoteId?, localId: GJLocalId?): Boolean {
            var didUpdate: Boolean? = null
            if (remoteId != null) {
                val receipt = withLocalId(localId)?.let {
                    val newValues = it.toMap.add("id", remoteId.stringValue).add("signature", localId)
                    val updatedReceipt = GJReceipt(newValues)
                    updatedReceipt
                }
                if (receipt != null) {
                    didUpdate = GJCollectionsManager.suspendableCreateOrUpdate(Collections.singletonMap(receipt.localId, receipt))
                }
                // This log line runs before the null check, so a missing receipt logs both this
                // message and the next one.
                GJLogger.logOperationOn(GJReceipt::class.java, javaClass, if (didUpdate == true) "Now the receipt with local id $localId is saved with the ${remoteId.stringValue}" else "No GJReceipt with ${remoteId.stringValue} is updated")
                if (didUpdate == null) {
                    GJLogger.logOperationOn(GJReceipt::class.java, javaClass, "No GJReceipt object was found with id $localId")
                    return false
                }
            }
            // Only a null remoteId reaches here with didUpdate still null, because a found receipt
            // always sets it.
            if (didUpdate == null) {
                GJLogger.logOperationOn(GJReceipt::class.java, javaClass, "CanNOT update the remoteId $localId with NULL remoteId")
                return false
            }
            return didUpdate
        }

        /**
         * Passing a null error makes updateErrorForReceiptWithLocalId drop the "error" entry.
         */
        suspend fun deleteErrorForReceiptWithLocalId(localId: GJLocalId?): Boolean {
            return updateErrorForReceiptWithLocalId(localId, null)
        }

        /**
         * A non-null error puts its map under "error"; a null error removes that key. In both
         * cases modified is set to the current time before saving, so any call changes the stored
         * receipt.
         */
        suspend fun updateErrorForReceiptWithLocalId(localId: GJLocalId?, error: Error?): Boolean {
            val receipt = withLocalId(localId) ?: return false
            val newValues = receipt.toMap
            error?.let { newValues.add("error", it.toMap) } ?: newValues.remove("error")
            // update the modified
            newValues["modified"] = Date()
            val updatedReceipt = GJReceipt(newValues)
            val didUpdate = GJCollectionsManager.suspendableCreateOrUpdate(Collections.singletonMap(updatedReceipt.localId, updatedReceipt))
            if (!didUpdate) {
                GJLogger.errorInOperationOn(GJReceipt::class.java, javaClass, "Failed the removing of Error object from $updatedReceipt")
            } else {
                GJLogger.successInOperationOn(GJReceipt::class.java, javaClass, "Removed Error object from $updatedReceipt")
            }
            return didUpdate
        }
    }

    val isReward: Boolean
    val paid: Boolean
    val claimed: Boolean
    val rejectedMessage: String?
    val modified: Date?
    val reopenedExpireDate: Date?

    init {
        // Missing dates become null through the explicit null default.
        isReward = map.getBool(kIsReward)
        paid = map.getBool(kPaid)
        claimed = map.getBool(kClaimed)
        modified = map.getDate(kModified, null)
        reopenedExpireDate = map.getDate(kReopenedExpireDate, null)
        val aRejectedMessage = map.getString(kRejectedMessage)
        // An empty message is kept as null, so rejectedMessage is either null or non-empty.
        rejectedMessage = if (aRejectedMessage.length > 0) {
            aRejectedMessage
        } else {
            null
        }
    }

    /**
     * Returns null when remoteId is null. Otherwise it builds a copy that carries the remote id
     * and the preauthorized URLs as strings.
     */
    fun getToInitialisedReceiptOrNull(): GJInitialisedReceipt? {
        return remoteId?.let {
            GJInitialisedReceipt(this, it, preauthorizedUrls.map { url -> url.toString() })
        }
    }

    override val toMap: GJMap
        get() {
            // Several keys are written twice. paid and claimed are written as Booleans and then as
            // ints, and price is written as its value and then as its string.
            var dict = super.toMap.add(kIsReward, isReward).add(kPaid, paid).add(kClaimed, claimed).add(kShopId, shopId).add(kPrice, price.value).add(kCurrency, price.currencyISO4217).add(kPrice, price.value.toString()).add(kCurrency, price.currencyISO4217).add(kRejectedMessage, rejectedMessage).add(kPaid, paid.toInt).add(kClaimed, claimed.toInt).add(kShopId, shopId).add(kIsReward, isReward) // convert bool(s) ot int(s)
            // modified is stored as epoch milliseconds, while reopenedExpireDate is stored as a
            // Date.
            dict = dict.add(kModified, modified?.time).add(kReopenedExpireDate, reopenedExpireDate)
            // The message is written again only when it is non-null.
            rejectedMessage?.let {
                dict.add(kRejectedMessage, it)
            }
            return dict
        }

    /**
     * modified and shopId are not compared, so two receipts that differ only in modified time are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GJReceipt) return false
        if (!super.equals(other)) return false
        if (isReward != other.isReward) return false
        if (paid != other.paid) return false
        if (claimed != other.claimed) return false
        if (price != other.price) return false
        if (rejectedMessage != other.rejectedMessage) return false
        if (reopenedExpireDate != other.reopenedExpireDate) return false
        return true
    }

    /**
     * The hash uses the same fields as equals, which keeps equal receipts in the same hash bucket.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + isReward.hashCode()
        result = 31 * result + paid.hashCode()
        result = 31 * result + claimed.hashCode()
        result = 31 * result + price.hashCode()
        result = 31 * result + (reopenedExpireDate?.hashCode() ?: 0)
        result = 31 * result + (rejectedMessage?.hashCode() ?: 0)
        return result
    }


}
