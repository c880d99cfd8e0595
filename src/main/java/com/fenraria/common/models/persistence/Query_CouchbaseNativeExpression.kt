/*
 * Translates collection-manager queries into Couchbase Lite filter expressions. A lazily built map
 * ties each query type to a block that turns the query's data into an Expression. The
 * couchbaseNativeExpression property looks up the query's type there and runs that block on the
 * query's data. Id-list types build one equality per element and join them with mapOr, while fixed
 * types ignore their data.
 */
package com.fenraria.common.models.persistence

import com.couchbase.lite.Expression
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.receipts.GJRemoteId
import com.fenraria.common.models.receipts.Status

/**
 * Built on first access. In list-based blocks, filterIsInstance silently drops elements of other
 * types, and null data makes the block return null. A list with no elements of the right type
 * reaches mapOr empty and so matches every document.
 */
private val couchbaseNativeExpressionBlocksMap: Map<GJCollectionsManager.Query.Type, (Collection<*>?) -> Expression?> by lazy {
    mapOf(
        GJCollectionsManager.Query.Type.StoresThatBelongToShopWithIds to { data: Collection<*>? ->
            data?.filterIsInstance<Int>()?.map<Int, Expression> {
                getAsPropertyExpression("shop_id").equalTo(Expression.intValue(it))
            }?.mapOr { }
        },
        GJCollectionsManager.Query.Type.StoresWithIdEqualsToId to { data: Collection<*>? ->
            data?.filterIsInstance<Int>()?.map<Int, Expression> {
                getAsPropertyExpression("id").equalTo(Expression.number(it))
            }?.mapOr { }
        },
        GJCollectionsManager.Query.Type.ShopsWithIdEqualsToId to { data: Collection<*>? ->
            data?.filterIsInstance<Int>()?.map<Int, Expression> {
                getAsPropertyExpression("id").equalTo(Expression.number(it))
            }?.mapOr { }
        },
        GJCollectionsManager.Query.Type.CouponWithJoinedIdEqualsToId to { data: Collection<*>? ->
            data?.filterIsInstance<GJCouponJoinedId>()?.map<GJCouponJoinedId, Expression> {
                getAsPropertyExpression("id").equalTo(it.value.getAsExpression())
            }?.mapOr { }
        },
        GJCollectionsManager.Query.Type.CouponsWithIdNotEqualsToIds to { data: Collection<*>? ->
            @Suppress("UNCHECKED_CAST")
            (data as? Collection<GJCouponJoinedId>)?.map<GJCouponJoinedId, Expression> {
                // Unlike the equality types, all ids go into a single NOT(id IN [...]) expression
                // rather than through mapOr, so a document matches only when its id is none of
                // them.
                it.value.getAsExpression()
            }?.toTypedArray()?.let { Expression.not(getAsPropertyExpression("id").`in`(*it)) }
        },
        GJCollectionsManager.Query.Type.ReceiptWithRemoteIdEqualsToId to { data: Collection<*>? ->
            data?.filterIsInstance<GJRemoteId>()?.map<GJRemoteId, Expression> {
                // The remote id is compared through its string form, not as a number.
                getAsPropertyExpression("id").equalTo(it.stringValue.getAsExpression())
            }?.mapOr { }
        },
        GJCollectionsManager.Query.Type.ReceiptWithLocalIdEqualsToString to { data: Collection<*>? ->
            data?.filterIsInstance<String>()?.map<String, Expression> {
                // A local id is matched against the "signature" property, not "id".
                getAsPropertyExpression("signature").equalTo(it.getAsExpression())
            }?.mapOr { }
        },
        GJCollectionsManager.Query.Type.CouponPreferencesWhichAreSelected to { _: Collection<*>? ->
            getAsPropertyExpression("selected").equalTo(Expression.booleanValue(true))
        },
        GJCollectionsManager.Query.Type.ReceiptsWithNoRemoteId to { _: Collection<*>? ->
            getAsPropertyExpression("id").isNullOrMissing().or(getAsPropertyExpression(
                "id"
            ).equalTo(Expression.string("NO_REMOTE_ID")))
        },
        GJCollectionsManager.Query.Type.ReceiptsWithRemoteId to { _: Collection<*>? ->
            getAsPropertyExpression("id").notNullOrMissing().and(getAsPropertyExpression("id").greaterThan(
                Expression.intValue(0)
            ))
        },
        GJCollectionsManager.Query.Type.ReceiptsWhichAreAcceptedAndPaidReceipt to { _: Collection<*>? ->
            getAsPropertyExpression("status").equalTo(Expression.intValue(Status.Accepted.rawValue)).and(
                    getAsPropertyExpression("paid").equalTo(Expression.booleanValue(true)))
        }
    )
}

/**
 * Null when the type has no entry in the map or its block returns null. For example,
 * StoresWithIdEqualsToId with data [3, 5] gives (false OR id = 3) OR id = 5.
 */
val GJCollectionsManager.Query.couchbaseNativeExpression: Expression?
    get() = couchbaseNativeExpressionBlocksMap[type]?.invoke(data)

// ORs all expressions together; an empty collection yields an always-true expression.
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun <E : Expression> Collection<E>.mapOr(expressionToMap: (E) -> Unit): E {
    if (isEmpty()) {
        return Expression.booleanValue(true) as E
    }
    // Starting from false, the identity for OR, keeps the result equal to the OR of the elements
    // alone.
    var expression: Expression = Expression.booleanValue(false)
    for (element in this) {
        expression = expression.or(element)
    }
    return expression as E
}

/**
 * Data defaults to null, and with null data every list-based type yields a null expression.
 */
fun GJCollectionsManager.Query.Type.toQuery(data: Collection<*>? = null): GJCollectionsManager.Query = GJCollectionsManager.Query(this, data)
