/*
 * Keeps the near-me screen's state. It mirrors shared cart, store, selected shop and credential
 * LiveData through mediators. From these it rebuilds the coupons in their validity window, the
 * stores where any of them is available, and the shop groups that contain such stores. Each
 * rebuild runs onCouponDataSourceUpdate on a background coroutine under a mutex, triggered by
 * coupon and preference events, cart and store changes, shop list changes and changes to
 * currentSelection. wire must be called with a lifecycle owner before results reach the screen,
 * and onCleared detaches the sources and event registrations.
 */
package com.fenraria.common.activities.nearme

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.couponPreferences.GJCouponPreference
import com.fenraria.common.models.couponPreferences.suspendableSelected
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.coupons.GJSelectableCoupon
import com.fenraria.common.models.coupons.filterThoseAreInValidityWindow
import com.fenraria.common.models.coupons.suspendableAllInValidityWindowFilteredBy
import com.fenraria.common.models.coupons.toSelectable
import com.fenraria.common.models.dataSources.cart.GJCart
import com.fenraria.common.models.shops.GJNearMeShopsGroup
import com.fenraria.common.models.shops.GJSelectableShop
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.models.shops.suspendableAll
import com.fenraria.common.models.shops.suspendableAllNearMeShopsGroup
import com.fenraria.common.models.stores.GJStore
import com.fenraria.common.utils.pGroupBy
import com.fenraria.common.viewModels.GJShopsBaseViewModel
import com.fenraria.common.viewModels.addSourceAndPostValueOnChangeFrom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NearMeViewModel : GJShopsBaseViewModel() {
    // Selecting the already selected item clears the selection
    var currentSelection: NearMeSelectableItem? = null
        set(newValue) {
            // Comparison uses ==, so an equal item, not only the same instance, toggles the
            // selection off. The shops observer is called at once, while the coupon data recompute
            // runs asynchronously.
            field = if (newValue == field) {
                null
            } else newValue

            onCouponDataSourceUpdate()
            onShopsChangeObserver?.onChanged(shops)
        }

    /**
     * Set only by wire; until then, selection changes and recomputes notify no one about shops.
     */
    private var onShopsChangeObserver: Observer<Collection<GJShop>>? = null

    /**
     * Filtered stores keyed by shopId, posted at the end of each recompute; wire forwards it to
     * the stores observer.
     */
    var validStoreWithCoupons = MutableLiveData<Map<Int, Collection<GJStore>>>()

    /**
     * Replaced as a whole by each recompute, so it stays empty until the first one finishes.
     */
    var allValidCoupons: Collection<GJSelectableCoupon> = emptySet()

    val selectedShopLiveData: MediatorLiveData<GJSelectableShop?> =
        MediatorLiveData<GJSelectableShop?>().addSourceAndPostValueOnChangeFrom(GJShop.Companion.Current.selectedShopLiveData)

    var shopGroups: Collection<GJNearMeShopsGroup> = emptySet()

    val selectedCouponJoinedIdsLiveData: MediatorLiveData<GJCart?> =
        MediatorLiveData<GJCart?>().addSourceAndPostValueOnChangeFrom(GJCart.liveData)

    val storesLiveData = MediatorLiveData<Map<Int, Collection<GJStore>>>()
        .addSourceAndPostValueOnChangeFrom(GJStore.Companion.Current.storesLiveDataDispatcher.liveData)

    val credentialsLiveData: MediatorLiveData<GJUserCredentials?> =
        MediatorLiveData<GJUserCredentials?>().addSourceAndPostValueOnChangeFrom(GJUserCredentials.liveData)

    private val recomputeMutex = Mutex()

    // Recomputes the valid coupons, the stores offering them and the matching shop groups
    internal val onCouponDataSourceUpdate: () -> Unit = {
        CoroutineScope(Dispatchers.Default).launch {
            // One recompute at a time, so the last one posted read the latest stores.
            recomputeMutex.withLock {
                // Flattens stores from all shop ids into one list; with no value, there are no
                // stores, and validStores and shopGroups end up empty.
                val stores = (storesLiveData.value ?: emptyMap()).values.flatten()
                val allShopsSuspendable = GJShop.suspendableAll()
                val selectedCouponPreferencesSuspendable =
                    GJCouponPreference.suspendableSelected()
                val allCouponsSuspendable = GJCoupon.suspendableAllInValidityWindowFilteredBy(
                    allShopsSuspendable, null, selectedCouponPreferencesSuspendable
                )

                // Marks each coupon selectable against the cart's joined ids, then applies the
                // validity-window filter again.
                val couponsData = allCouponsSuspendable.toSelectable(
                    selectedCouponJoinedIds
                ).filterThoseAreInValidityWindow

                allValidCoupons = couponsData

                // A store stays only if at least one valid coupon is available in it: stores A and
                // B with one coupon available only in B leave just B.
                val validStores = stores.filter { store -> couponsData.any { coupon -> coupon.isAvailableIn(store) } }

                val allShopGroups: Collection<GJNearMeShopsGroup> =
                    GJShop.suspendableAllNearMeShopsGroup()
                val storeIds = validStores.map { store -> store.shopId }
                // A group survives if any of its shops has a store with a valid coupon; this list
                // ignores currentSelection.
                shopGroups = allShopGroups.filter { group -> group.shops.any { shop -> shop.id in storeIds } }

                // With a selection, only stores whose shopId belongs to one of the selected item's
                // shops remain; if the item has null shops, the comparison with true drops every
                // store.
                val filteredStores = if (currentSelection == null) {
                    validStores
                } else {
                    validStores.filter { store ->
                        currentSelection?.shops?.map { it.id }?.contains(store.shopId) == true
                    }
                }

                onShopsChangeObserver?.onChanged(shops)

                // postValue is needed because this runs off the main thread; grouping by shopId
                // restores the map shape of storesLiveData.
                validStoreWithCoupons.postValue(filteredStores.pGroupBy { it.shopId })
            }
        }

    }

    val selectedCouponJoinedIds: Collection<GJCouponJoinedId> get() {
        // Flattens the cart's per-shop selections into one collection, empty when there is no
        // cart.
        return selectedCouponJoinedIdsLiveData.value?.selectedCouponJoinedIdPerShopId
            ?.values?.flatten() ?: emptySet()
    }

    init {
        // Registered in init, so coupon and preference events trigger recomputes even before wire.
        // onCleared unregisters the same lambda instance held in this val.
        GJCoupon.eventDispatcher.register(onCouponDataSourceUpdate)
        GJCouponPreference.eventDispatcher.register(onCouponDataSourceUpdate)
    }

    val stores: Map<Int, Collection<GJStore>> get() {
        return storesLiveData.value ?: emptyMap()
    }

    fun getSelectedShop(): GJSelectableShop? {
        return selectedShopLiveData.value
    }

    override fun onCleared() {
        super.onCleared()
        selectedCouponJoinedIdsLiveData.removeSource(GJCart.liveData)
        storesLiveData.removeSource(GJStore.Companion.Current.storesLiveDataDispatcher.liveData)
        GJCoupon.eventDispatcher.unregister(onCouponDataSourceUpdate)
        GJCouponPreference.eventDispatcher.unregister(onCouponDataSourceUpdate)
        credentialsLiveData.removeSource(GJUserCredentials.liveData)
    }

    fun wire(
        lifecycleOwner: LifecycleOwner,
        onStoresChangeObserver: Observer<Map<Int, Collection<GJStore>>>,
        onShopsChangeObserver: Observer<Collection<GJShop>>,
        onCredentialsChangeObserver: Observer<GJUserCredentials?>
    ) {
        this.onShopsChangeObserver = onShopsChangeObserver

        // For each new shop list from the base class, this starts a recompute and passes that list
        // to the observer from a background coroutine.
        super.wire(lifecycleOwner) { shopList ->
            CoroutineScope(Dispatchers.Default).launch {
                onCouponDataSourceUpdate.invoke()
                onShopsChangeObserver.onChanged(shopList)
            }

        }
        // Cart and store changes both rerun the recompute, because selected coupon ids and the
        // store set feed its result.
        selectedCouponJoinedIdsLiveData.observe(lifecycleOwner) {
            onCouponDataSourceUpdate.invoke()
        }
        storesLiveData.observe(lifecycleOwner) {
            onCouponDataSourceUpdate.invoke()
        }
        credentialsLiveData.observe(lifecycleOwner, onCredentialsChangeObserver)

        validStoreWithCoupons.observe(lifecycleOwner, onStoresChangeObserver)
    }

    fun validCouponsToDisplayFor(store: GJStore): Collection<GJSelectableCoupon> {
        // Reads the last computed allValidCoupons and ignores currentSelection.
        return allValidCoupons.filter { it.isAvailableIn(store) }
    }
}
