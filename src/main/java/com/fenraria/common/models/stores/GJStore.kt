/*
 * Builds store records from a GJMap and writes them back through toMap. The companion supplies a
 * use case that deletes every stored GJStore, and a live-data dispatcher that republishes all
 * stores whenever the GJStore collection changes. Extension functions measure distance between
 * coordinates with Android's Location and pick the stores nearest a point.
 */
package com.fenraria.common.models.stores

import android.annotation.SuppressLint
import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getDouble
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getLong
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.liveData.GJLiveDataDispatcher
import kotlinx.coroutines.withContext
import android.location.Location
import com.fenraria.common.utils.pmap
import kotlinx.coroutines.Dispatchers

class GJStore (map: GJMap): GJModel(map) {
    companion object {
        const val kID = "id"
        const val kName = "name"
        const val kShopID = "shop_id"
        const val kLat = "lat"
        const val kLng = "lng"
        const val kPostalCode = "postal_code"
        const val kModified = "modified"
        /**
         * The getter creates a new use case object on each access, so every caller gets its own
         * success flag.
         */
        val clearUseCase: GJSuspendableUseCase
             get() = object : GJSuspendableUseCase() {
                 private var mIsSuccessful = false
                 override val isSuccessful: Boolean get() = mIsSuccessful
                 override suspend fun execute(context: Context?) {
                     withContext(preferredDispatcher) {
                         mIsSuccessful = suspendableDeleteAll()
                     }
                 }
             }

        @SuppressLint("StaticFieldLeak")
        object Current {
            /**
             * When Current is first used, the dispatcher pushes the current stores once. It then
             * registers notifyRegisteredBlocks under the "GJStore" key, so later collection
             * updates dispatch again.
             */
            val storesLiveDataDispatcher = object:
                GJLiveDataDispatcher<Map<Int, Collection<GJStore>>>() {
                override suspend fun dataToDispatch(): Map<Int, Collection<GJStore>> = suspendableAll()
                init {
                    dispatchEventNowAsync()
                    GJCollectionsManager.registerOnUpdateBlock(GJStore::class.java.simpleName, notifyRegisteredBlocks)
                }
            }
        }
    }
    val id=map.getLong(kID)
    val name = map.getString(kName)
    val shopId = map.getInt(kShopID)
    private val lat = map.getDouble(kLat)
    private val lng = map.getDouble(kLng)
    /**
     * latLng and position are both lazy and are built from the same lat and lng, so they hold
     * equal coordinates.
     */
    val latLng: LatLng by lazy {
        LatLng (lat, lng)
    }
    private val postalCode = map.getString(kPostalCode)
    val modified = map.getLong(kModified)

    /**
     * Adds the same keys the constructor reads, so a map from toMap can rebuild an equal store.
     */
    override val toMap: GJMap get() = super.toMap
        .add(kID, id)
        .add(kName, name)
        .add(kShopID, shopId)
        .add(kLat, lat)
        .add(kLng, lng)
        .add(kPostalCode, postalCode)
        .add(kModified, modified)

    /**
     * A name of "Central" with postal code "1000" gives "Central\n1000". An empty postal code
     * gives just the name.
     */
    val snippet: String by lazy { if (postalCode.isNotEmpty()) {
        "$name\n$postalCode"
    } else {
        name
    } }

    val position: LatLng by lazy {
        LatLng(lat,lng)
    }
}

/**
 * Returns the distance in meters computed by Location.distanceTo. The "gps" provider string only
 * labels the two Location objects.
 */
fun LatLng.distanceFrom(latLng: LatLng): Float {
    val thisLocation = Location("gps")
    val toLocation = Location("gps")
    thisLocation.latitude = this.latitude
    thisLocation.longitude = this.longitude
    toLocation.latitude = latLng.latitude
    toLocation.longitude = latLng.longitude
    return thisLocation.distanceTo(toLocation)
}


/**
 * Pairs each store with its distance, sorts ascending and keeps the first limit entries. toSet
 * keeps that nearest-first order. For example, distances A=500, B=120 and C=900 with limit 2 give
 * {B, A}. A limit of 0 yields an empty set, and a negative limit makes take throw.
 */
suspend fun Collection<GJStore>.closestStoreTo(
    latLng: LatLng,
    limit: Int,
): Set<GJStore> {
    return withContext(Dispatchers.Default) {
        this@closestStoreTo.pmap { it to (it.latLng.distanceFrom(latLng)) }
            .asSequence()
            .sortedBy { it.second }
            .map { it.first }
            .take(limit)
            .toSet()
    }
}

/**
 * Delegates with limit 1, so it returns null for an empty collection.
 */
suspend fun Collection<GJStore>.closestStoreTo(
    latLng: LatLng
): GJStore? {
    return withContext(Dispatchers.Default) {
        this@closestStoreTo.closestStoreTo(latLng, 1).firstOrNull()
    }
}
