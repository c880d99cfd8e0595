/*
 * Mirrors app-wide LiveData sources into fields scoped to this screen, and keeps a list of valid
 * coupons for the current shops that is recomputed in the background. A recompute starts on coupon
 * and coupon-preference events, which are registered in init. Shop changes and search query
 * changes, which are hooked up in wire, also start one. Each run posts its result to
 * validCouponsForShopsLiveData, and the getters derive the selected shop's coupons, selected ids
 * and shop ids from the latest posted values. onCleared unregisters both event listeners and
 * removes most mirrored sources.
 */
package com.fenraria.greenjinncoupons.activities.main

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.fenraria.common.GJEnvironment
import com.fenraria.common.adapters.GJSelectableCouponAdapter
import com.fenraria.common.models.GJNewsletterStatus
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.UserConfig
import com.fenraria.common.models.UserInfo
import com.fenraria.common.models.bannerModels.GJBannerModel
import com.fenraria.common.models.common.maps.asSingleton
import com.fenraria.common.models.couponPreferences.GJCouponPreference
import com.fenraria.common.models.couponPreferences.suspendableSelected
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.coupons.shopsIds
import com.fenraria.common.models.coupons.suspendableAllInValidityWindowFilteredBy
import com.fenraria.common.models.coupons.GJSelectableCoupon
import com.fenraria.common.models.coupons.toSelectable
import com.fenraria.common.models.dataSources.cart.GJCart
import com.fenraria.common.models.shops.GJSelectableShop
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.models.stores.GJStore
import com.fenraria.common.utils.GJSharedSettings
import com.fenraria.common.viewModels.addSourceAndPostValueOnChangeFrom
import com.fenraria.common.viewModels.GJShopsBaseViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ViewModel : GJShopsBaseViewModel() {
    /**
     * Each mirrored field takes its values from one shared source through
     * addSourceAndPostValueOnChangeFrom, and removeSource in onCleared must name that same source
     * object to detach it.
     */
    val selectedCouponJoinedIdsLiveData = MediatorLiveData<GJCart>().addSourceAndPostValueOnChangeFrom(GJCart.liveData)
    val userInfoLiveData =
        MediatorLiveData<UserInfo>().addSourceAndPostValueOnChangeFrom(GJEnvironment.userInfoDataSource.userInfoLiveData)
    val userConfigLiveData = MediatorLiveData<UserConfig>().addSourceAndPostValueOnChangeFrom(GJEnvironment.userInfoDataSource.userConfigLiveData)
    val selectedShopLiveData = MediatorLiveData<GJSelectableShop>().addSourceAndPostValueOnChangeFrom(GJShop.Companion.Current.selectedShopLiveData)
    val bannersModelLiveData =
        MediatorLiveData<Collection<GJBannerModel>>().addSourceAndPostValueOnChangeFrom(GJEnvironment.configDataSource.bannerModelsLiveData)
    val storesLiveData =
        MediatorLiveData<Map<Int, Collection<GJStore>>>().addSourceAndPostValueOnChangeFrom(GJStore.Companion.Current.storesLiveDataDispatcher.liveData)
    val credentialsLiveData =
        MediatorLiveData<GJUserCredentials>().addSourceAndPostValueOnChangeFrom(GJUserCredentials.liveData)
    val itemViewsLayoutTypeLiveData =
        MediatorLiveData<GJSelectableCouponAdapter.Companion.Type>().addSourceAndPostValueOnChangeFrom(GJSharedSettings.couponItemViewsLayoutLiveData)


    /**
     * Gets a source only if the config data source exposes a newsletter status LiveData during
     * init; otherwise nothing here gives it a value and its observer in wire never fires.
     */
    val newsletterStatusLiveData = MediatorLiveData<GJNewsletterStatus>()

    /**
     * Read by validCouponsToDisplayFor at each recompute; once wire has run, every new value also
     * starts a recompute.
     */
    val searchQueryLiveData = MutableLiveData<String>()

    /**
     * Serializes the recompute blocks launched by onCouponDataSourceUpdate.
     */
    private val couponsMutex = Mutex()

    /**
     * Each call launches on a new CoroutineScope on Dispatchers.Default, so a trigger on the main
     * thread never waits for the coupon query; postValue then hands the result back to the main
     * thread.
     */
    private val onCouponDataSourceUpdate: () -> Unit = {
        CoroutineScope(Dispatchers.Default).launch {
            // One at a time, so the last one posted read the latest shops and coupons.
            couponsMutex.withLock {
                // shops is read inside the lock, when the block runs, not when the trigger fired.
                validCouponsForShopsLiveData.postValue(validCouponsToDisplayFor(shops))
            }
        }
    }

    val validCouponsForShopsLiveData = MutableLiveData<Collection<GJCoupon>>()

    /**
     * Must stay below the onCouponDataSourceUpdate declaration, since property initializers and
     * init blocks run in textual order.
     */
    init {
        GJEnvironment.configDataSource.newsletterStatusLiveData?.let { newsletterStatusLiveDataContent ->
            newsletterStatusLiveData.addSourceAndPostValueOnChangeFrom(newsletterStatusLiveDataContent)
        }

        GJCoupon.eventDispatcher.register(onCouponDataSourceUpdate)
        GJCouponPreference.eventDispatcher.register(onCouponDataSourceUpdate)
    }


    /**
     * Looks up the cart's per-shop map by the selected shop's id. With no cart value or no entry
     * for that id, the result is an empty set. Example: a map {3: [a, b]} with shop 3 selected
     * gives [a, b], while shop 5 selected gives an empty set.
     */
    val selectedCouponJoinedIds: Collection<GJCouponJoinedId>
        get() = selectedCouponJoinedIdsLiveData.value?.selectedCouponJoinedIdPerShopId?.let { selectedCouponJoinedIdPerShopId ->
            selectedCouponJoinedIdPerShopId[selectedShop?.id]
        } ?: let {
            emptySet()
        }


    val validCouponsForShops: Collection<GJCoupon>?
        get() = validCouponsForShopsLiveData.value

    /**
     * Null unless a shop is selected, asSingleton yields a value and a coupon list has been
     * posted. Otherwise it keeps the coupons belonging to that shop and marks them against
     * selectedCouponJoinedIds.
     */
    val validCouponsForSelectedShop: Collection<GJSelectableCoupon>?
        get() = selectedShop?.let {
            it.asSingleton?.let { selectedSingleton ->
                validCouponsForShops?.filter { coupon -> coupon.belongsToAtLeastOneShopIn(selectedSingleton) }
                    ?.toSelectable(selectedCouponJoinedIds)
            }
        }

    val selectedShop: GJSelectableShop?
        get() = selectedShopLiveData.value

    /**
     * Shop ids from every coupon in the last posted list; empty before the first recompute posts.
     */
    val otherShopsIdsWithValidCoupons: Collection<Int>
        get() = validCouponsForShops?.shopsIds ?: emptyList()

    /**
     * Empty map until the stores source delivers a value.
     */
    val stores: Map<Int, Collection<GJStore>>
        get() = storesLiveData.value ?: emptyMap()


    /**
     * Unregistering stops the shared dispatchers from calling this instance, but coroutines
     * already launched still run and may post once more.
     */
    override fun onCleared() {
        super.onCleared()

        selectedCouponJoinedIdsLiveData.removeSource(GJCart.liveData)
        storesLiveData.removeSource(GJStore.Companion.Current.storesLiveDataDispatcher.liveData)
        userConfigLiveData.removeSource(GJEnvironment.userInfoDataSource.userConfigLiveData)
        GJCoupon.eventDispatcher.unregister(onCouponDataSourceUpdate)
        GJCouponPreference.eventDispatcher.unregister(onCouponDataSourceUpdate)
        bannersModelLiveData.removeSource(GJEnvironment.configDataSource.bannerModelsLiveData)
        credentialsLiveData.removeSource(GJUserCredentials.liveData)
        itemViewsLayoutTypeLiveData.removeSource(GJSharedSettings.couponItemViewsLayoutLiveData)

        GJEnvironment.configDataSource.newsletterStatusLiveData?.let { newsletterStatusLiveDataContent ->
            newsletterStatusLiveData.removeSource(newsletterStatusLiveDataContent)
        }
    }

    fun wire(
        lifecycleOwner: LifecycleOwner,
        onShopsChangeObserver: Observer<Collection<GJShop>>,
        onCartChangeObserver: Observer<GJCart>,
        onUserInfoChangeObserver: Observer<UserInfo>,
        onUserConfigChangeObserver: Observer<UserConfig>,
        onValidCouponsForShopsChangeObserver: Observer<Collection<GJCoupon>>,
        onSelectedShopChangeObserver: Observer<GJSelectableShop>,
        onBannersModelsChangeObserver: Observer<Collection<GJBannerModel>>,
        onStoresChangeObserver: Observer<Map<Int, Collection<GJStore>>>,
        onCredentialsChangeObserver: Observer<GJUserCredentials>,
        onItemViewsLayoutTypeObserver: Observer<GJSelectableCouponAdapter.Companion.Type>,
        onNewsletterStatusChangeObserver: Observer<GJNewsletterStatus>
    ) {
        // Wraps the caller's shops observer so that each shops change first starts a coupon
        // recompute, then forwards the shops unchanged.
        super.wire(lifecycleOwner, Observer {
            onCouponDataSourceUpdate()
            onShopsChangeObserver.onChanged(it)
        })

        selectedCouponJoinedIdsLiveData.observe(lifecycleOwner, onCartChangeObserver)
        userInfoLiveData.observe(lifecycleOwner, onUserInfoChangeObserver)
        userConfigLiveData.observe(lifecycleOwner, onUserConfigChangeObserver)
        // If a query was already set, LiveData delivers it when the owner becomes active, which
        // starts one recompute then.
        searchQueryLiveData.observe(lifecycleOwner, Observer {
            onCouponDataSourceUpdate()
        })
        // Receives the results posted by the background recompute, delivered on the main thread.
        validCouponsForShopsLiveData.observe(lifecycleOwner, onValidCouponsForShopsChangeObserver)
        selectedShopLiveData.observe(lifecycleOwner, onSelectedShopChangeObserver)
        bannersModelLiveData.observe(lifecycleOwner, onBannersModelsChangeObserver)
        storesLiveData.observe(lifecycleOwner, onStoresChangeObserver)
        credentialsLiveData.observe(lifecycleOwner, onCredentialsChangeObserver)
        itemViewsLayoutTypeLiveData.observe(lifecycleOwner, onItemViewsLayoutTypeObserver)
        newsletterStatusLiveData.observe(lifecycleOwner, onNewsletterStatusChangeObserver)
    }


    /**
     * Combines the given shops, the current search query (null if none was ever set) and the
     * awaited selected preferences into one filtered coupon query; it does not post, so
     * onCouponDataSourceUpdate does that.
     */
    suspend fun validCouponsToDisplayFor(shops: Collection<GJShop>) =
        GJCoupon.suspendableAllInValidityWindowFilteredBy(
            shops = shops,
            searchQuery = searchQueryLiveData.value,
            couponPreferences = GJCouponPreference.suspendableSelected()
        )
}
