/*
 * Backs a cart screen by mirroring global cart, shop, credential, user-config and layout streams
 * into its own MediatorLiveData, and by deriving the coupons chosen for the currently selected
 * shop. When the cart or the selected shop changes, that shop's selected joined ids are looked up
 * and a background job loads the matching coupons, keeps only those in their validity window,
 * sorts them and posts the list. Two combined streams turn that list into money amounts. Call wire
 * once a lifecycle owner exists, so observers attach and the first coupon and photo loads start;
 * onCleared detaches the mirrored sources.
 */
package com.fenraria.common.activities.cart

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.fenraria.common.DynamicFeatures
import com.fenraria.common.GJEnvironment
import com.fenraria.common.adapters.GJSelectableCouponAdapter
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.UserConfig
import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.coupons.allWithJoinedIdIn
import com.fenraria.common.models.coupons.filterThoseAreInValidityWindow
import com.fenraria.common.models.coupons.totalDiscountValue
import com.fenraria.common.models.dataSources.cart.GJCart
import com.fenraria.common.models.dataSources.cart.suspendableAllPhotos
import com.fenraria.common.models.photos.GJPhoto
import com.fenraria.common.models.shops.GJSelectableShop
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.utils.GJSharedSettings
import com.fenraria.common.utils.liveData.CombinedLiveDataWithSuspendableCombine
import com.fenraria.common.viewModels.GJBaseViewModel
import com.fenraria.common.viewModels.addSourceAndPostValueOnChangeFrom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

open class ViewModel : GJBaseViewModel() {
    /**
     * Starts at the default mode; each change re-runs both amount combines, even though their
     * combine lambdas ignore the mode.
     */
    val cartModeLiveData = MutableLiveData(
        DynamicFeatures
            .InstalledOnlyApp
            .ActivitiesWithInputValues
            .ReceiptsAwareCart
            .CartMode
            .default
    )
    val photosLiveData = MediatorLiveData<Collection<GJPhoto>?>()
        .addSourceAndPostValueOnChangeFrom(GJCart.photosEventDispatcher.liveData)

    /**
     * A null cart, or a cart with no entry for the selected shop's id, yields an empty id set, so
     * the posted list becomes empty rather than keeping the previous shop's coupons. For example,
     * ids stored only for shop A while shop B is selected gives an empty list and a zero amount.
     */
    private val couponsLiveData = MediatorLiveData<List<GJCoupon>?>()
        .apply {
            addSource(
                GJCart
                    .liveData
            ) { newCart: GJCart? ->
                val ids =
                    newCart
                        ?.let {
                            newCart
                                .selectedCouponJoinedIdPerShopId[selectedShop?.id]
                        }
                        ?: setOf()
                collectAsyncCouponsWith(ids)
            }
        }

    private val selectedShopLiveData = MediatorLiveData<GJSelectableShop?>()
        .addSourceAndPostValueOnChangeFrom(GJShop.Companion.Current.selectedShopLiveData)
    val selectedShop: GJShop? get() = selectedShopLiveData.value
    /**
     * Returns a fresh list copy, or an empty list before any photos have been posted.
     */
    val photos: List<GJPhoto> get() = photosLiveData.value?.toList() ?: listOf()

    /**
     * Empty until the first fetch posts, and also when a fetch finds no matching coupons.
     */
    val coupons: List<GJCoupon> get() = couponsLiveData.value ?: listOf()

    /**
     * Sums the coupons' discount values, or gives zero when the list is null; the cart mode value
     * is ignored.
     */
    private val originalTotalPriceValueLiveData =
        CombinedLiveDataWithSuspendableCombine(
            cartModeLiveData,
            couponsLiveData
        )
        { _, couponsOrNulls: List<GJCoupon>? ->
            couponsOrNulls?.totalDiscountValue() ?: GJMoneyAmount.zero
        }

    /**
     * Uses the same combine as the stream above, so both observers receive equal amounts.
     */
    private val totalDiscountValueLiveData =
        CombinedLiveDataWithSuspendableCombine(
            cartModeLiveData,
            couponsLiveData
        )
        { _, couponsOrNulls: List<GJCoupon>? ->
            couponsOrNulls?.totalDiscountValue() ?: GJMoneyAmount.zero
        }

    val userCredentialsLiveData = MediatorLiveData<GJUserCredentials?>()
        .addSourceAndPostValueOnChangeFrom(GJUserCredentials.liveData)

    val userConfigLiveData = MediatorLiveData<UserConfig?>()
        .addSourceAndPostValueOnChangeFrom(
            GJEnvironment.userInfoDataSource.userConfigLiveData
        )

    val itemViewsLayoutTypeLiveData = MediatorLiveData<GJSelectableCouponAdapter.Companion.Type?>()
        .addSourceAndPostValueOnChangeFrom(
            GJSharedSettings
                .couponItemViewsLayoutLiveData
        )

    /**
     * Holds the most recently launched coupon fetch, so that the next call can cancel and wait for
     * it.
     */
    private var couponsJob: kotlinx.coroutines.Job? = null

    /**
     * Every call starts a new job and records it. Because each job first cancels and joins the job
     * recorded before it, the job from the latest call posts last, and an older result cannot
     * overwrite a newer one.
     */
    private fun collectAsyncCouponsWith(
        ids: Collection<GJCouponJoinedId>
    ): kotlinx.coroutines.Job = couponsJob.let { previousJob ->
        CoroutineScope(Dispatchers.Default)
            .launch {
                previousJob?.cancelAndJoin()
                val coupons =
                    GJCoupon
                        .allWithJoinedIdIn(ids)
                        .filterThoseAreInValidityWindow
                        .sortedWith(GJCoupon.higherPriorityLowerIndexComparator)
                // Uses postValue because this runs on a background dispatcher, not the main
                // thread.
                couponsLiveData.postValue(coupons)
            }
    }.also { couponsJob = it }

    /**
     * Detaches the mirrored sources so that the global streams stop dispatching into this view
     * model once it is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        photosLiveData.removeSource(GJCart.photosEventDispatcher.liveData)
        couponsLiveData.removeSource(GJCart.liveData)
        selectedShopLiveData.removeSource(GJShop.Companion.Current.selectedShopLiveData)
        userCredentialsLiveData.removeSource(GJUserCredentials.liveData)
        userConfigLiveData.removeSource(GJEnvironment.userInfoDataSource.userConfigLiveData)
    }

    /**
     * Register all observers against the given lifecycle. After that, start one coupon fetch for
     * the cart as it is now and a photo load, so the screen fills even if the sources have not yet
     * emitted.
     */
    fun wire(
        lifecycleOwner: LifecycleOwner,
        onCouponsChangeObserver: Observer<Collection<GJCoupon>?>,
        onSelectedShopChangeObserver: Observer<GJSelectableShop?>,
        onTotalDiscountValueObserver: Observer<GJMoneyAmount?>,
        originalTotalPriceValueObserver: Observer<GJMoneyAmount?>,
        onUserCredentialsChanged: Observer<GJUserCredentials?>,
        onModeChange: Observer<DynamicFeatures
            .InstalledOnlyApp
            .ActivitiesWithInputValues
            .ReceiptsAwareCart
            .CartMode>,
        onUserConfigChange: Observer<UserConfig?>
    ) {
        cartModeLiveData.observe(lifecycleOwner, onModeChange)
        couponsLiveData.observe(lifecycleOwner, onCouponsChangeObserver)
        totalDiscountValueLiveData
            .observe(lifecycleOwner, onTotalDiscountValueObserver)
        originalTotalPriceValueLiveData
            .observe(lifecycleOwner, originalTotalPriceValueObserver)
        // A shop change must refetch, because the coupon ids are keyed by shop id. The fetch uses
        // the cart's current value and does not wait for a new cart emission.
        selectedShopLiveData.observe(lifecycleOwner) { selectedShop ->
            onSelectedShopChangeObserver.onChanged(selectedShop)
            val newCart = GJCart.liveData.value
            val selectedCouponJoinedIdPerShopId = newCart?.selectedCouponJoinedIdPerShopId
            val ids =
                selectedCouponJoinedIdPerShopId?.get(selectedShop?.id)
                    ?: setOf()
            collectAsyncCouponsWith(ids)
        }
        userCredentialsLiveData
            .observe(
                lifecycleOwner,
                onUserCredentialsChanged
            )
        userConfigLiveData
            .observe(
                lifecycleOwner,
                onUserConfigChange
            )

        val cart = GJCart.liveData.value
        // A null cart or missing map falls through to a fetch with no ids, which posts an empty
        // list.
        if (cart?.selectedCouponJoinedIdPerShopId != null) {
            val ids = cart
                .selectedCouponJoinedIdPerShopId[selectedShop?.id]
                ?: setOf()
            collectAsyncCouponsWith(ids)
        } else {
            collectAsyncCouponsWith(setOf())
        }
        // Loads the photos off the main thread and posts them, so that photosLiveData holds the
        // full photo set before the dispatcher sends any further change.
        CoroutineScope(Dispatchers.Default).launch {
            photosLiveData.postValue(
                GJCart.suspendableAllPhotos()
            )
        }
    }
}
