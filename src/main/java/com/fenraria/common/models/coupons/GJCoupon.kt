/*
 * Models a coupon on top of GJBaseCoupon: it writes its fields into a GJMap, builds a days-left
 * expiry message, and decides whether it matches a search, preference set, shop or store. The
 * companion orders coupons by priority, sums their discounts, and holds an event dispatcher tied
 * to coupon collection updates. Its use cases inspect the locally stored coupons to pick a reload
 * reason and always start a GJLoadCouponsUseCase, or delete every stored coupon and record whether
 * that worked.
 */
package com.fenraria.common.models.coupons

import android.content.Context
import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.sumMoneyAmountWithCurrency
import com.fenraria.common.models.couponPreferences.GJCouponPreference
import com.fenraria.common.models.coupons.useCases.GJLoadCouponsUseCase
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.models.stores.GJStore
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.GJEventsDispatcher
import com.fenraria.common.utils.GJLogger
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.floor
import kotlinx.coroutines.withContext

/**
 * Every field added in toMap goes back into a GJMap, so toSelectable can rebuild a coupon-like
 * object from it.
 */
open class GJCoupon(map: GJMap): GJBaseCoupon(map) {

    /** .## Serialization */
    override val toMap: GJMap
        get() = super.toMap
            .add("campaign_id", campaignId)
            .add("coupon_id", couponId)
            .add("product_id", productId)
            .add("id", id)
            .add("name", name)
            .add("subtitle", subtitle)
            .add("text", text)
            .add("currency", discountValue.currencyISO4217)
            .add("start_date", startDate?.time)
            .add("expire_date", expireDate?.time)
            .add("discount_value", discountValue.value.toString())
            .add("discount_description", discountDescription)
            .add("shops", shops.joinToString { it.toString() })
            .add("tags", tags.joinToString { it })
            .add("preferences", preferences)
            .add("image_url", imageUrl)
            .add("status", status)
            .add("available_in_all_sainsbury", availableInAllSainsbury)
            .add("available_in_all_waitrose", availableInAllWaitrose)
            .add("available_in_all_tesco", availableInAllTesco)
            .add("available_in_all_iceland", availableInAllIceland)
            .add("custom_stores", customStoresString)
            .add("map_description", mapDescription)
            .add("top_pick", isTopPick)
            .add("priority", priority)
            .add("requires_unlock", requiresUnlock)
            .add("is_shared", isShared)
            .add("source_channel", sourceChannel)
            .add("lastUpdateTimestamp", lastUpdateTimestamp)
            .add("media_content_urls", mediaContentUrls.map({ it.toMap }))
            .add("expiration_label", expirationLabel)
            .add("terms_and_condition_label", termsAndConditionLabel)

    /** .## Public Dynamic Properties */
    val expireDescriptionString: String
        get() {
            val expireDate = this.expireDate
            // A null expireDate counts as epoch zero, so the interval is negative and the day
            // count below becomes 0.
            val expirationTimeIntervalInSeconds = TimeUnit.MILLISECONDS.toSeconds((expireDate?.time ?: 0L) - System.currentTimeMillis())
            // Days are counted only when more than 86400 seconds remain. For example, 200000 s
            // gives 200000 / 86400 = 2 by integer division, and floor then only turns that into
            // 2.0.
            val daysLeft = if (expirationTimeIntervalInSeconds > 0 && expirationTimeIntervalInSeconds > (60 * 60 * 24)) {
                floor((expirationTimeIntervalInSeconds / (60 * 60 * 24)).toDouble())
            } else 0.0
            // "Day" stays singular only when daysLeft is exactly 1.0, meaning between one and two
            // full days remain. A null expireDate leaves the date part empty, and the date is
            // formatted in the device's default locale.
            val message = "${daysLeft.toInt()} Day${if(daysLeft == 1.0) { "" } else { "s" }} left - Expires on ${expireDate?.let { SimpleDateFormat("dd-MM-yy 'at' HH:mm", Locale.getDefault()).format(it) } ?: ""}"

            return message
        }



    /** .## To JSON */
    fun toSelectable(isSelected: Boolean): GJSelectableCoupon {
        // The selection flag is added on top of the full serialized map, so the selectable copy
        // carries every coupon field.
        val map = toMap
            .add("is_selected", isSelected)
        return GJSelectableCoupon(map)
    }

    /** .## Private Helpers */
    private val productIdInt: Int
        get() = productId.toIntOrNull() ?: 0

    /**
     * The enum is resolved from status on first access and kept for this object's lifetime.
     */
    val statusEnumMember: GJCouponStatus? by lazy {
        GJCouponStatus.from(status)
    }

    val isSourceChannelDefined: Boolean by lazy { !sourceChannel.isNullOrEmpty() }

    /**
     * A coupon with no preferences counts as general and belongs to any preference set.
     */
    private val doesItBelongToGeneralCouponPreference: Boolean get() = preferences.isEmpty()

    /**
     * A null or empty query matches every coupon. Otherwise the query is a case-insensitive
     * substring test, tried against tags first and then the name, with both sides lowercased in
     * the English locale.
     */
    fun match(searchQuery: String?): Boolean {
        return if (searchQuery == null) true
        else if (searchQuery.isEmpty()) true
        else {
            val query = searchQuery.lowercase(Locale.ENGLISH)
            if (tags.any { it.lowercase(Locale.ENGLISH).contains(query) }) {
                true
            } else if (name.lowercase(Locale.ENGLISH).contains(query)) {
                true
            } else false
        }
    }

    fun belongsTo(couponPreferences: Collection<GJCouponPreference>?): Boolean {
        // General coupons return here, so the checks below run only when the coupon has its own
        // preferences.
        if (doesItBelongToGeneralCouponPreference) return true
        // For a coupon that has preferences, a null or empty preference collection therefore gives
        // false.
        if (couponPreferences == null) return doesItBelongToGeneralCouponPreference
        if (couponPreferences.isEmpty()) return doesItBelongToGeneralCouponPreference

        // Membership is decided by name: true as soon as any of this coupon's preference strings
        // equals a given preference's name.
        val shopNames = couponPreferences.map({ preference -> preference.name })
        val myPreferencesNames = preferences.map({ preference -> preference })
        for (targetElement in myPreferencesNames) {
            if (shopNames.contains(targetElement)) {
                return true
            }
        }
        return false
    }

    fun belongsTo(shop: GJShop?): Boolean {
        // A null shop never matches, and otherwise only the shop id is compared against the
        // coupon's shop ids.
        return if (shop === null) false
        else belongsToShopWith(shop.id)
    }

    fun belongsToShopWith(id: Int): Boolean {
        return shops.contains(id)
    }

    /**
     * A null or empty collection gives false.
     */
    fun belongsToAtLeastOneShopIn(shops: Collection<GJShop>?): Boolean {
        return if (shops === null) false
        else shops.any { shop -> belongsTo(shop) }
    }

    override fun toString(): String {
        // The joined id is shown only when one can be built from this coupon, and otherwise just
        // the name is printed.
        val joinedId = GJCouponJoinedId.from(this)
        return if (joinedId === null) "Coupon with name $name"
        else "Coupon with name \"$name\" ($joinedId)"
    }

    /**
     * Listing the store in customStores overrides the shop-wide flags. If it is not listed, the
     * store's shopId selects the flag: 1 Sainsbury, 2 Waitrose, 3 Tesco, 4 Iceland, and any other
     * id gives false.
     */
    fun isAvailableIn(store: GJStore): Boolean {
        return if (customStores.contains(store.id)) true
        else when (store.shopId) {
            1 -> availableInAllSainsbury
            3 -> availableInAllTesco
            2 -> availableInAllWaitrose
            4 -> availableInAllIceland
            else -> false
        }
    }

    companion object {

        /** .## Event Dispatcher */
        val eventDispatcher: GJEventsDispatcher = object : GJEventsDispatcher() {
            // When the dispatcher is created, its notify block is registered under the class's
            // simple name, so updates to the stored coupon collection reach blocks registered on
            // this dispatcher.
            init {
                GJCollectionsManager.registerOnUpdateBlock(GJCoupon::class.java.simpleName, notifyRegisteredBlocks)
            }
        }

        // Orders by priority, then product id, then campaign id; ties compare as equal
        private val higherPriorityHigherIndexComparator: Comparator<GJCoupon> = Comparator { a, b ->
            var comparison: Int? = a.priority.compareTo(b.priority).takeIf { it != 0 }
            if (comparison == null) {
                // Tie-break on product id, where a non-numeric id counts as 0. For example, equal
                // priorities with ids "12" and "x" compare as 12 against 0.
                comparison = a.productIdInt.compareTo(b.productIdInt).takeIf { it != 0 }
                if (comparison == null) {
                    // The last tie-break is campaignId.
                    comparison = a.campaignId.compareTo(b.campaignId).takeIf { it != 0 }
                }
            }

            // Returns 0 only when priority, product id and campaign id all tie.
            comparison ?: 0
        }

        /// Method is reverse computation on `higherPriorityHigherIndexComparator`
        val higherPriorityLowerIndexComparator: Comparator<GJCoupon> =
            Collections.reverseOrder(higherPriorityHigherIndexComparator)

        /**
         * A null collection gives GJMoneyAmount.zero. Otherwise the discount amounts are summed by
         * sumMoneyAmountWithCurrency.
         */
        suspend fun totalDiscountValueFrom(coupons: Collection<GJCoupon>?): GJMoneyAmount {
            return coupons?.map({ coupon -> coupon.discountValue })?.sumMoneyAmountWithCurrency() ?: GJMoneyAmount.zero
        }

        /**
         * Each use case property builds a new use case object every time it is read, so no state
         * carries over between reads.
         */
        object InstantiatedUseCases {
            val prepareUseCase: GJSuspendableUseCase
                get() = object : GJSuspendableUseCase() {

                    // Preparation always reports success, whichever reason triggered the load.
                    override val isSuccessful: Boolean get() {
                        return true
                    }

                    private fun log(message: String): GJLogger? {
                        return GJLogger.logOperationOn(GJCoupon::class.java, this::class.java, message)
                    }

                    // Returns a reason to reload from the server, or null when the local cache has
                    // coupons, at least one of them Available and at least one not yet expired.
                    private suspend fun computeLoadCouponReasonOnCouponsLocalCache(): GJLoadCouponsUseCase.Companion.Reason? {
                        // first we check if there're any Coupon in the local Collection object
                        val validCoupons = GJCoupon.suspendableAll()
                        // An empty local collection and a collection with no Available coupon give
                        // the same reason.
                        if (validCoupons.isEmpty()) {
                            return GJLoadCouponsUseCase.Companion.Reason.NoValidCouponsBecauseEmpty
                        } else {

                            // second we check that the local Collection
                            // has any Coupon as Available Status (according to `GJCouponStatus`)
                            val availableCoupons = validCoupons.filter({ it.statusEnumMember === GJCouponStatus.Available })
                            if (availableCoupons.isEmpty()) {
                                return GJLoadCouponsUseCase.Companion.Reason.NoValidCouponsBecauseEmpty
                            } else {

                                // third we check any Coupon in the local collection object
                                // has expired
                                val expiredCoupons = validCoupons.filter({ it.expireDate?.let { date -> Date().before(date) } ?: false })
                                // The filter above keeps coupons whose expire date is still after
                                // now, ignoring a null date. If none are kept, the reason is
                                // time-based.
                                if (expiredCoupons.isEmpty()) {
                                    return GJLoadCouponsUseCase.Companion.Reason.NoValidCouponsBecauseTime
                                } else {

                                    return null
                                }
                            }
                        }
                    }



                    override suspend fun execute(context: Context?) {
                        withContext(preferredDispatcher) {
                            log("Checking if the local Coupon Collection object is valid...")
                            // A null reason falls back to AppStart, so a server load is started on
                            // every execution.
                            val reason = computeLoadCouponReasonOnCouponsLocalCache() ?: GJLoadCouponsUseCase.Companion.Reason.AppStart
                            log("Going to trigger a load of coupons from server (reason: $reason)")
                            // The load runs and is awaited inside the same dispatcher context as
                            // the check.
                            val task = GJLoadCouponsUseCase(reason)
                            task.execute()
                        }
                    }

                }
            val clearUseCase: GJSuspendableUseCase
                get() = object : GJSuspendableUseCase() {
                    // Starts false on each new instance, so isSuccessful is false until execute
                    // has finished.
                    private var mIsSuccessful: Boolean = false

                    override val isSuccessful: Boolean get() {
                        return mIsSuccessful
                    }

                    override suspend fun execute(context: Context?) {
                        withContext(preferredDispatcher) {
                            // Success is exactly what the bulk delete of stored coupons returns.
                            mIsSuccessful = GJCoupon.suspendableDeleteAll()
                        }
                    }
                }


        }
    }

}
