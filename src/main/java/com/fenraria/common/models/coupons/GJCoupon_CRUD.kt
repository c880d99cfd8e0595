/*
 * Suspending companion extensions on GJCoupon that count, read and delete stored coupons through
 * GJCollectionsManager. Most reads stream coupons with suspendableReadSequence, narrowed by a
 * filter lambda or a query, and then take the first match or collect the results into a set.
 * Deletion removes either the whole coupon class or one document per joined id.
 */
package com.fenraria.common.models.coupons

import com.fenraria.common.models.couponPreferences.GJCouponPreference
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.models.persistence.toQuery
import com.fenraria.common.models.shops.GJShop

suspend fun GJCoupon.Companion.suspendableCountAll(): Int {
    return GJCollectionsManager.count(clazz = GJCoupon::class.java)
}

suspend fun GJCoupon.Companion.suspendableAll(): Collection<GJCoupon> {
    // Collecting into a Set drops any coupons that GJCoupon's equals treats as equal.
    return GJCollectionsManager.suspendableReadSequence(GJCoupon::class.java).toSet()
}

suspend fun GJCoupon.Companion.suspendableAllSequence(): Sequence<GJCoupon> =
    GJCollectionsManager.suspendableReadSequence(GJCoupon::class.java)

suspend fun GJCoupon.Companion.suspendableAllThatBelongToCampaignsWithIds(
    campaignIds: Collection<Number>
): Sequence<GJCoupon> {
    // An empty id list becomes null, so the method returns an empty sequence without reading
    // storage. Ids are compared as Int, so 7L and 7.9 both become 7.
    val userCampaignIds = campaignIds.takeIf { it.isNotEmpty() }?.map { it.toInt() }
    return userCampaignIds?.let {
        // A coupon whose campaignId does not parse as an Int, such as "abc", never matches.
        GJCollectionsManager.suspendableReadSequence(
            GJCoupon::class.java,
            filter = { coupon ->
                coupon.campaignId.toIntOrNull()?.let {
                    userCampaignIds.contains(it)
                } ?: false
            }
        )
    } ?: emptySequence()
}

suspend fun GJCoupon.Companion.allWithJoinedIdIn(
    joinedIds: Collection<GJCouponJoinedId>
): Collection<GJCoupon> = GJCollectionsManager.suspendableReadSequence(
    clazz = GJCoupon::class.java,
    filter = { joinedIds.contains(it.joinedId) }
).toSet()

/// Deletes all coupons from persistence storage.
/// - Returns: `true` if coupons were deleted, false otherwise.
suspend fun GJCoupon.Companion.suspendableDeleteAll(): Boolean {
    return GJCollectionsManager.suspendableDelete(GJCoupon::class.java)
}

/**
 * Deletes one document per id in turn, using the id's value as the document id. An empty
 * collection deletes nothing.
 */
suspend fun GJCoupon.Companion.suspendableDelete(joinedIds: Collection<GJCouponJoinedId>) {
    for (id in joinedIds) {
        GJCollectionsManager.suspendableDeleteDocumentWithId(GJCoupon::class.java, id.value)
    }
}

suspend fun GJCoupon.Companion.suspendableCouponFor(couponJoinedId: GJCouponJoinedId): GJCoupon? {
    // Builds the query from a one-element set and returns the first coupon read, or null if none
    // matches.
    val query = GJCollectionsManager.Query.Type.CouponWithJoinedIdEqualsToId.toQuery(setOf(couponJoinedId))
    return GJCollectionsManager.suspendableReadSequence(
        GJCoupon::class.java,
        query = query
    ).firstOrNull()
}

suspend fun GJCoupon.Companion.suspendableAllInValidityWindowFilteredBy(
    shops: Collection<GJShop>,
    searchQuery: String?,
    couponPreferences: Collection<GJCouponPreference>
): Collection<GJCoupon> = suspendableAllSequence().run {
    // The shop, search and preference filters run lazily on the sequence. The validity-window
    // filter is applied to their result, and toSet then materializes it.
    filter { coupon -> coupon.belongsToAtLeastOneShopIn(shops) }
        .filter { coupon -> coupon.match(searchQuery) }
        .filter { coupon -> coupon.belongsTo(couponPreferences) }
}.filterThoseAreInValidityWindow.toSet()


/// Retrieves coupon with the specified coupon id if exists. Returns `null` otherwise.
/// - Parameter couponId: The `coupon_id` used to search for the coupon.
/// - Returns: `GJCoupon` if found, `null` otherwise.
suspend fun GJCoupon.Companion.withCouponId(couponId: Int?): GJCoupon? {
    if (couponId == null) return null
    // Compares by string form, so 42 matches "42" but not "042".
    return GJCollectionsManager.suspendableReadSequence(
        GJCoupon::class.java,
        filter = { it.couponId == couponId.toString() }
    ).firstOrNull()
}
