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
         * The getter builds a new use case on every access, so each instance has its own success
         * flag.
         */
        val clearUseCase: GJSuspendableUseCase
             get() = object : GJSuspendableUseCase() {
                 private var mIsSuccessful = false
                 override fun isSuccessful(): Boolean = mIsSuccessful
                 override suspend fun execute(context: Context) {
                     withContext(preferredDispatcher) {
                         mIsSuccessful = suspendableDeleteAll()
                     }
                 }
             }

        @SuppressLint("StaticFieldLeak")
        object Current {
            val storesLiveDataDispatcher = object:
                GJLiveDataDispatcher<Map<Int, Collection<GJStore>>>() {
                override suspend fun dataToDispatch(): Map<Int, Collection<GJStore>> = suspendableAll()
                init {
                    // Dispatches once when first created, then again whenever the GJStore
                    // collection is updated.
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
    val latLng: LatLng by lazy {
        LatLng (lat, lng)
    }
    private val postalCode = map.getString(kPostalCode)
    val modified = map.getLong(kModified)

    /**
     * Writes the same keys the constructor reads, so the map can rebuild an equal store.
     */
    override fun getToMap(): GJMap = super.getToMap()
        .add(kID, id)
        .add(kName, name)
        .add(kShopID, shopId)
        .add(kLat, lat)
        .add(kLng, lng)
        .add(kPostalCode, postalCode)
        .add(kModified, modified)

    /**
     * Postal code goes on a second line only when it is non-empty, e.g. "Central\n1012AB",
     * otherwise just "Central".
     */
    val snippet: String by lazy { if (postalCode.isNotEmpty()) {
        "$name\n$postalCode"
    } else {
        name
    } }

    /**
     * Holds the same coordinates as latLng.
     */
    val position: LatLng by lazy {
        LatLng(lat,lng)
    }
}
