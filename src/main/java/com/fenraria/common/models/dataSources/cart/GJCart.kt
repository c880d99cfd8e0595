/*
 * Holds a cart of selected coupon ids grouped by shop id, plus a selection date and origin per
 * coupon. The cart is built from a GJMap and turned back into one through toMap. The companion
 * handles persistence: a SharedPreferences file that preparable.prepareWith must set before any
 * read or write, the cart JSON stored under key, and a comma-joined list of photo UUIDs. The
 * extension functions go through that file; write posts the cart to liveData, and changes to the
 * photo list fire photosEventDispatcher.
 */
package com.fenraria.common.models.dataSources.cart

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getMapOrEmpty
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.dataSources.photos.toUUIDOrNull
import com.fenraria.common.models.photos.GJPhoto
import com.fenraria.common.utils.interfaces.GJPreparable
import com.fenraria.common.utils.liveData.GJLiveDataDispatcher

import java.util.Date
import java.util.UUID

class GJCart(map: GJMap) : GJModel(map) {
    // Keys that cannot be parsed fall back to the first valid joined id
    var selectionOriginCouponJoinedId: Map<GJCouponJoinedId, GJCouponSelectionOrigin> = map
        .getMapOrEmpty(kSelectionOriginCouponJoinedId)
        .filter { it.key is String }
        .mapKeys { entry -> GJCouponJoinedId.from(entry.key as String) ?: GJCouponJoinedId.firstValidJoinedId }
        .filter { it.value is GJCouponSelectionOrigin }
        .map { entry -> entry.key to (entry.value as GJCouponSelectionOrigin) }
        .toMap()

    /**
     * Parsed like the origin map. Entries with non-string keys or non-Date values are dropped.
     * Several unparseable keys all map onto firstValidJoinedId, so only the last one survives.
     */
    var selectionDateCouponJoinedId: Map<GJCouponJoinedId, Date> = map
        .getMapOrEmpty(kSelectionDateCouponJoinedId)
        .filter { it.key is String }
        .mapKeys { entry -> GJCouponJoinedId.from(entry.key as String) ?: GJCouponJoinedId.firstValidJoinedId }
        .filter { it.value is Date }
        .map { entry -> entry.key to (entry.value as Date) }
        .toMap()

    /**
     * Entries whose key is not an Int (or its text, as JSON keys are) or whose value is not a
     * collection are dropped. Unparseable ids inside a collection are skipped.
     */
    var selectedCouponJoinedIdPerShopId: Map<Int, Collection<GJCouponJoinedId>> = map
        .getMapOrEmpty(kSelectedCouponJoinedIdPerShopId)
        .filter { it.key.toString().toIntOrNull() != null }
        .filter { it.value is Collection<*> }
        .mapKeys { it.key.toString().toInt() }
        .mapValues { entry -> (entry.value as Collection<*>).mapNotNull { (it as? String)?.let { value -> GJCouponJoinedId.from(value) } } }

    /**
     * size counts every id across all shops, including duplicates, so {1: [a, b], 2: [a]} gives 3.
     * isEmpty only checks for shops, so a shop with an empty collection makes isEmpty false while
     * size is 0.
     */
    val iterator get() = selectedCouponJoinedIdPerShopId.iterator()
    val size get() = selectedCouponJoinedIdPerShopId.values.flatten().size
    fun isEmpty() = selectedCouponJoinedIdPerShopId.isEmpty()

    /**
     * Only the per-shop selections take part in equality and hashing, so carts that differ just in
     * dates or origins are equal.
     */
    override fun equals(other: Any?): Boolean {
        val otherCart = other as? GJCart ?: return false
        return otherCart.selectedCouponJoinedIdPerShopId.size == selectedCouponJoinedIdPerShopId.size &&
            otherCart.selectedCouponJoinedIdPerShopId.all {
                selectedCouponJoinedIdPerShopId[it.key] == it.value
            }
    }

    override fun hashCode(): Int {
        return selectedCouponJoinedIdPerShopId.hashCode()
    }

    /**
     * Ids are written as their value text, both in the lists and as map keys, so the constructor
     * can parse them back with GJCouponJoinedId.from.
     */
    override val toMap: GJMap
        get() = GJMap.withKeyValue(kSelectedCouponJoinedIdPerShopId, selectedCouponJoinedIdPerShopId.mapValues { entry -> entry.value.map { it.value } })
            .add(kSelectionDateCouponJoinedId, selectionDateCouponJoinedId.mapKeys { it.key.value })
            .add(kSelectionOriginCouponJoinedId, selectionOriginCouponJoinedId.mapKeys { it.key.value })

    override fun toString(): String {
        return super.toMap.json
    }

    companion object {
        fun log(message: String) {
            Log.d("GJCart", "GJCart> $message")
        }

        const val kSelectedCouponJoinedIdPerShopId = "selectedCouponJoinedIdPerShopId";
        const val kSelectionDateCouponJoinedId = "selectionDateCouponJoinedId";
        const val kSelectionOriginCouponJoinedId = "selectionOriginCouponJoinedId";
        const val kPhotoFilesNameWithoutExtension = "kPhotoFilesNameWithoutExtension"

        private const val separator = ","
        var photoFilesNameWithoutExtension: List<UUID>
            get() {
                cartSharedPreferences.run {
                    // A missing entry yields an empty list, and pieces that are not UUIDs are
                    // skipped.
                    return getString(kPhotoFilesNameWithoutExtension, null)?.let {
                        it.split(separator).mapNotNull { name -> name.toUUIDOrNull }
                    } ?: listOf()
                }
            }
            set(value) {
                cartSharedPreferences.edit().let { editor ->
                    value.joinToString(separator) { it.toString() }.takeIf { it.isNotEmpty() }.let {
                        if (it != null) editor.putString(kPhotoFilesNameWithoutExtension, it) else editor.remove(kPhotoFilesNameWithoutExtension)
                    }
                    editor.commit()
                    photosEventDispatcher.dispatchEventNowAsync()
                }
            }

        private const val kSharedPreferencesName = "Cart"
        internal lateinit var cartSharedPreferences: SharedPreferences;

        /**
         * This one shared instance is also liveData's first value. Its properties are var, so
         * assigning to them alters this shared default.
         */
        val empty: GJCart by lazy {
            GJCart(GJMap())
        }

        val liveData =
            MutableLiveData(empty)

        val preparable: GJPreparable =
            object : GJPreparable {
                override fun prepareWith(context: Context) {
                    // Preferences must be set before read runs. postValue delivers the loaded cart
                    // later on the main thread, so observers first see empty.
                    cartSharedPreferences = context.getSharedPreferences(kSharedPreferencesName, Context.MODE_PRIVATE);
                    liveData.postValue(read())
                }
            }

        val photosEventDispatcher: GJLiveDataDispatcher<Collection<GJPhoto>> =
            object : GJLiveDataDispatcher<Collection<GJPhoto>>() {
                override suspend fun dataToDispatch(): Collection<GJPhoto> =
                    suspendableAllPhotos()
            }

        val key: String = "GJCart" + "2023"

        enum class GJCouponSelectionOrigin(
            val rawValue: Int?
        ) {
            Unknown(0),
            Home(1),
            NearMe(2)
        }
    }
}

// --------------------
// Mark - Properties
private const val kPhotoFilesNameWithoutExtension = "kPhotoFilesNameWithoutExtension"

// --------------------
// Mark - Functions
fun GJCart.Companion.remove() {
    // Wipes the whole file, including the cart JSON and the photo list. write then stores the
    // empty cart's JSON again and posts it to liveData.
    cartSharedPreferences.edit().clear().apply()

    this.empty.write()

    photosEventDispatcher.dispatchEventNowAsync()
}

internal fun GJCart.Companion.read(): GJCart {
    // When nothing is stored, this falls back to the empty cart's JSON.
    val cartAsString = cartSharedPreferences.getString(key, empty.toMap.json)
    return GJCart(
        GJMap(cartAsString)
    )
}

fun GJCart.write() {
    GJCart.cartSharedPreferences.edit().putString(
        GJCart.key,
        this.toMap.json
    ).apply()

    // If several posts happen before the main thread runs, observers receive only the last cart.
    GJCart.liveData.postValue(this)
}

/**
 * Drops the photo list and per-shop selections but keeps dates and origins, which write still
 * stores. The file-private kPhotoFilesNameWithoutExtension has the same text as the companion's,
 * so it removes the entry the photo setter uses.
 */
fun GJCart.clear() {
    GJCart.cartSharedPreferences.edit().remove(
        kPhotoFilesNameWithoutExtension
    ).apply()
    selectedCouponJoinedIdPerShopId = emptyMap()

    this.write()

    GJCart.photosEventDispatcher.dispatchEventNowAsync()
}
