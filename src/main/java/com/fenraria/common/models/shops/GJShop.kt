/*
 * Models a shop read from a GJMap and keeps app-wide shop state in its companion objects. The
 * constructor reads each field from the map, and toMap writes the fields back under the same keys,
 * so a shop can be rebuilt from its own map. shopsLiveDataDispatcher re-reads all stored shops
 * whenever the collections manager reports a change for this class. Current.selectedShopLiveData
 * combines that list with the selected shop id held in shared settings. prepareUseCase fills the
 * store from the cache or the server and then runs shop selection, while clearUseCase resets the
 * selection to noShopId and deletes all stored shops.
 */
package com.fenraria.common.models.shops

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getMapOrEmpty
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.models.shops.useCases.GJSelectShopUseCase
import com.fenraria.common.models.shops.useCases.LoadShopsFromServerUseCase
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.GJLogger
import com.fenraria.common.utils.GJSharedSettings
import com.fenraria.common.utils.liveData.CombinedLiveData
import com.fenraria.common.utils.liveData.GJLiveDataDispatcher
import kotlinx.coroutines.withContext

open class GJShop : GJModel {
    companion object {
        /**
         * Id posted by clearUseCase when the shop selection is reset.
         */
        const val noShopId = -1

        private const val kOnlineShopUrl = "online_shop_url"
        const val kId = "id"
        const val kName = "name"
        const val kPriority = "priority"
        const val kGroupingKey = "group"
        private const val kAssets = "assets"
        const val kGroupingInNearMeKey = "grouping_in_near_me"

        const val kSelectableInNearMe = "selectable_in_near_me"
        const val kOther = "other"

        const val SainsburysId = 1
        const val WaitroseId = 2
        const val TescoId = 3
        const val IcelandId = 4


        object Current {
            val selectedShopLiveData: LiveData<GJSelectableShop?> = CombinedLiveData<Int, Collection<GJShop>, GJSelectableShop?>(
                GJSharedSettings.selectedShopIdLiveData as MutableLiveData<Int>, shopsLiveDataDispatcher.liveData
            ) {
                    // Emits the shop whose id equals the stored selected id, wrapped with
                    // is_selected set to true. It emits null when the list is null or no id
                    // matches: a stored id of 3 with shops 1 and 2 gives null.
                    selectedShopId, shops -> shops?.find { (it.id == selectedShopId) }?.asItem(true)
            }
        }
        object InstantiatedUseCases {
            val prepareUseCase: GJSuspendableUseCase = object : GJSuspendableUseCase() {
                private var mIsSuccessful = false

                private fun log(string: String): GJLogger? {
                    return GJLogger.logOperationOn(GJShop::class.java, this.javaClass, string)
                }

                override val isSuccessful: Boolean get() {
                    return mIsSuccessful
                }

                override suspend fun execute(applicationContext: Context?) = withContext(preferredDispatcher) {
                    log("START.")

                    val allShops = GJShop.Companion.suspendableAll()
                    log("Found ${allShops.count()} GJShop objects")

                    // Cached shops are only enough if they also carry asset URLs
                    val hasExpectedCachedData = allShops.isNotEmpty() && allShops.getAssetsURLs().isNotEmpty()


                    // With a usable cache, only the selection step runs again, and the cached list
                    // is pushed to observers at once without calling the server.
                    if (hasExpectedCachedData) {
                        log("Found enough GJShop objects in DB, going to avoid API call")
                        GJSelectShopUseCase().execute(applicationContext)
                        GJShop.shopsLiveDataDispatcher.dispatchEventNowAsync()
                    } else {
                        val state = "empty local shops collection found"
                        // The server load finishes before the apply block runs, so the selection
                        // step sees the fetched shops.
                        LoadShopsFromServerUseCase(state).execute(applicationContext)
                                .apply {
                                    GJSelectShopUseCase().execute(applicationContext)
                                }
                    }
                    // Set only after either branch completes, so an exception thrown by a use case
                    // leaves it false.
                    mIsSuccessful = true
                }
            }

            val clearUseCase: GJSuspendableUseCase = object : GJSuspendableUseCase() {
                override suspend fun execute(applicationContext: Context?) {
                    withContext(preferredDispatcher) {
                        // Posts noShopId so observers of the selection lose the old shop, then
                        // deletes every stored shop.
                        GJSharedSettings.selectedShopIdLiveData?.postValue(noShopId)
                        GJShop.Companion.suspendableDeleteAll()
                    }
                }

                override val isSuccessful get() = true
            }
        }
        val shopsLiveDataDispatcher = object : GJLiveDataDispatcher<Collection<GJShop>>() {
            init {
                // Passes notifyRegisteredBlocks to the collections manager under this class's
                // simple name, so each update of that collection triggers a new dispatch of
                // dataToDispatch.
                GJCollectionsManager.registerOnUpdateBlock(GJShop::class.java.simpleName, notifyRegisteredBlocks)
            }
            override suspend fun dataToDispatch(): Collection<GJShop> {
                return GJShop.suspendableAll()
            }
        }
    }


    val id: Int
    /** Shop name, like Tesco */
    val name: String
    /** The priority is a value used to organise shops */
    val priority: Int
    /** Grouping key, used to group the shop locations */
    val groupingKey: String?
    val groupingInNearMeKey: String?
    val selectableInNearMe: Boolean
    val assets: GJShopAssets?

    constructor(map: GJMap): super(map) {
        // The two grouping keys default to null and selectableInNearMe defaults to false when the
        // map lacks them, whereas id, name and priority are read without defaults.
        groupingKey = map.getString(kGroupingKey, null)
        groupingInNearMeKey = map.getString(kGroupingInNearMeKey, null)
        selectableInNearMe = map.getBool(kSelectableInNearMe, false)
        id = map.getInt(kId)
        name = map.getString(kName)
        priority = map.getInt(kPriority)
        // A missing or empty assets map leaves assets null, so getAssetsURLs skips this shop.
        val assetsMap = map.getMapOrEmpty(kAssets)
        assets = if (assetsMap.isEmpty()) null else
            GJShopAssets(GJMap(assetsMap))
    }

    fun asItem(isSelected: Boolean): GJSelectableShop {
        // Builds the selectable form from this shop's serialized map plus an is_selected flag.
        return GJSelectableShop(toMap.add("is_selected", isSelected))
    }

    override val toMap: GJMap get() {
        // Assets are nested as their own map, or null when the shop has none.
        return GJMap.withKeyValue(kId, id)
                .add(kName, name)
                .add(kPriority, priority)
                .add(kGroupingKey, groupingKey).add(kAssets, assets?.toMap).add(kGroupingInNearMeKey, groupingInNearMeKey).add(kSelectableInNearMe, selectableInNearMe)
    }
}
