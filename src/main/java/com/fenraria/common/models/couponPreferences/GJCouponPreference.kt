/*
 * Models a coupon preference built from a GJMap, keeping its name and index and writing both back
 * through toMap so that copies can be rebuilt from a map. toSelectable and the
 * GJSelectableCouponPreference subclass extend that map with a selected flag. The companion ties
 * everything to the stored selectable collection: a live-data dispatcher re-reads it whenever
 * GJCollectionsManager reports an update, and the use cases clear or load it.
 */
package com.fenraria.common.models.couponPreferences

import android.content.Context
import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.models.couponPreferences.useCases.LoadCouponPreferencesUseCase
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.liveData.GJLiveDataDispatcher
import kotlinx.coroutines.withContext

@Suppress("unused")
open class GJCouponPreference(map: GJMap) : GJModel(map) {
    val name = map.getString(kName)
    val index = map.getInt(kIndex)

    /**
     * The flag is added to this instance's toMap, so the selectable copy keeps the same name and
     * index; it is unselected unless told otherwise.
     */
    fun toSelectable(isSelected: Boolean = false) = GJSelectableCouponPreference(toMap.add(GJSelectableCouponPreference.kIsSelected, isSelected))

    override fun toString(): String = name

    /**
     * Subclasses extend this map rather than replace it, which is how the selected flag travels
     * alongside name and index.
     */
    override val toMap: GJMap
        get() = super.toMap.add(kName, name).add(kIndex, index)

    companion object {
        const val kName = "name"
        const val kIndex = "index"

        // The update block is keyed by the selectable class's simple name because that class is
        // the collection actually stored, so every change to it pushes a fresh full read to
        // observers.
        val eventDispatcher = object : GJLiveDataDispatcher<Collection<GJSelectableCouponPreference>>() {

            init {
                GJCollectionsManager.registerOnUpdateBlock(GJSelectableCouponPreference::class.java.simpleName, notifyRegisteredBlocks)
            }

            override suspend fun dataToDispatch(): Collection<GJSelectableCouponPreference> = suspendableAll()
        }

        const val kMinimumOfSelectableCouponPreferences = 3

        object InstantiatedUseCases {

            // Deletes every stored coupon preference
            val clearUseCase: GJSuspendableUseCase = object : GJSuspendableUseCase() {
                // Stays false until execute finishes and then holds whatever the delete reported.
                var mIsSuccessful = false

                override val isSuccessful: Boolean
                    get() = mIsSuccessful

                override suspend fun execute(context: Context?) {
                    withContext(preferredDispatcher) {
                        mIsSuccessful = suspendableDeleteAll()
                    }
                }
            }

            val prepareUseCase: GJSuspendableUseCase = LoadCouponPreferencesUseCase()
        }
    }
}
