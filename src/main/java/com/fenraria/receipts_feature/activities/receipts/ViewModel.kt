/*
 * Holds the state of a receipts screen on top of the shared shops view model. It mirrors user
 * info, claim data, receipts and the cart from global live data into its own mediators, and keeps
 * a running sum of the prices of accepted and paid receipts. A screen calls wire with its
 * observers: the current cart goes straight to the cart observer, then the observers are attached
 * and a background load posts the full receipt set and the current claim data. Influencer
 * statistics load once, at construction, and are read later through a plain field.
 */
package com.fenraria.receipts_feature.activities.receipts

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.GJClaimData
import com.fenraria.common.models.UserInfo
import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.common.models.common.sumMoneyAmountWithCurrency
import com.fenraria.common.models.coupons.GJCouponJoinedId
import com.fenraria.common.models.dataSources.cart.GJCart
import com.fenraria.common.models.receipts.GJReceipt
import com.fenraria.common.models.receipts.suspendableAllAcceptedAndPaid
import com.fenraria.common.models.receipts.suspendableAllSequence
import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.network.responses.GJInfluencerStatsResponse
import com.fenraria.common.viewModels.GJShopsBaseViewModel
import com.fenraria.common.viewModels.addSourceAndPostValueOnChangeFrom
import com.fenraria.receipts_feature.useCases.GJLoadInflunecerStatUseCase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ViewModel: GJShopsBaseViewModel() {

    val userInfoLiveData: MediatorLiveData<UserInfo> = MediatorLiveData<UserInfo>().addSourceAndPostValueOnChangeFrom(GJEnvironment.userInfoDataSource.userInfoLiveData)
    private val claimValueLiveData: MediatorLiveData<GJClaimData?> = MediatorLiveData<GJClaimData?>().addSourceAndPostValueOnChangeFrom(GJEnvironment.userInfoDataSource.claimDataLiveData)
    private val receiptsLiveData: MediatorLiveData<Collection<GJReceipt>?> = MediatorLiveData<Collection<GJReceipt>?>().addSourceAndPostValueOnChangeFrom(GJReceipt.Companion.eventsDispatcher.liveData)

    /**
     * Makes the recount coroutines run one after another instead of overlapping.
     */
    private val paidRecountMutex = Mutex()

    // Recomputes the total of accepted and paid receipts whenever the receipts change
    internal val paidMoneyValueLiveData: MediatorLiveData<GJMoneyAmount?> = MediatorLiveData<GJMoneyAmount?>().apply {
        addSource(GJReceipt.Companion.eventsDispatcher.liveData) {
            // Each receipt event starts its own coroutine on the default dispatcher, so the result
            // goes out with postValue rather than setValue.
            CoroutineScope(Dispatchers.Default).launch {
                // One at a time, so the last one posted read the latest receipts.
                paidRecountMutex.withLock {
                    postValue(GJReceipt.Companion.suspendableAllAcceptedAndPaid().map {
                       it.price
                    }.sumMoneyAmountWithCurrency())
                }
            }

        }
    }

    private val selectedCouponJoinedIdsLiveData = MediatorLiveData<GJCart?>().addSourceAndPostValueOnChangeFrom(GJCart.Companion.liveData)
    /**
     * The cart keeps a map from shop id to coupon ids, and only the entry for the selected shop is
     * returned. With the map {7 -> {a, b}}, shop 7 gives {a, b} and shop 9 gives an empty set. An
     * empty set also comes back when the cart, the map, the selected shop or its id is null.
     */
    val selectedCouponJoinedIds: Collection<GJCouponJoinedId> get() {
        return selectedCouponJoinedIdsLiveData.value?.selectedCouponJoinedIdPerShopId?.let{
            GJShop.Companion.Current.selectedShopLiveData.value?.id?.let{ selectedShopId ->
                it.get(selectedShopId)
            } ?: emptySet<GJCouponJoinedId>()
        } ?: emptySet<GJCouponJoinedId>()

    }


    val claimData get() = claimValueLiveData.value
    val receipts get() = receiptsLiveData.value ?: emptyList()
    /**
     * Reads as zero until the first recount has posted a value.
     */
    val paidMoneyValue get() = paidMoneyValueLiveData.value ?: GJMoneyAmount.Companion.zero

    /**
     * Written from a background coroutine and read from other threads. Stays null until the load
     * ends, and also when the user was not an influencer at construction.
     */
    @Volatile
    var influencerStats: GJInfluencerStatsResponse? = null

    /**
     * Detaches the cart and user info sources so the global live data stops pushing into this view
     * model.
     */
    override fun onCleared() {
        super.onCleared()
        selectedCouponJoinedIdsLiveData.removeSource(GJCart.Companion.liveData)
        userInfoLiveData.removeSource(GJEnvironment.userInfoDataSource.userInfoLiveData)
    }

    init {
        // Looks only at the user info already loaded at this point. A null value counts as not an
        // influencer, and nothing loads later.
        if(GJEnvironment.userInfoDataSource.userInfoLiveData.value?.isInfluencer ?: false) {
            CoroutineScope(Dispatchers.Default).launch {
                val useCase = GJLoadInflunecerStatUseCase()
                useCase.execute()
                influencerStats = useCase.response
            }
        }
    }

    fun wire(lifecycleOwner: LifecycleOwner, onShopsChangeObserver: Observer<Collection<GJShop>>,
             onClaimDataChangeObserver: Observer<GJClaimData?>,
             onReceiptsChangeObserver: Observer<Collection<GJReceipt>?>,
             onPaidValueChangeObserver: Observer<GJMoneyAmount?>,
             onCartChangeObserver: Observer<GJCart?>,
             onUserInfoChangeObserver: Observer<UserInfo?>) {
        super.wire(lifecycleOwner, onShopsChangeObserver)
        // Gives the observer the current cart value at once, whenever the mediator next posts.
        onCartChangeObserver.onChanged(GJCart.Companion.liveData.value)
        claimValueLiveData.observe(lifecycleOwner, onClaimDataChangeObserver)
        receiptsLiveData.observe(lifecycleOwner, onReceiptsChangeObserver)
        paidMoneyValueLiveData.observe(lifecycleOwner, onPaidValueChangeObserver)
        selectedCouponJoinedIdsLiveData.observe(lifecycleOwner, onCartChangeObserver)
        userInfoLiveData.observe(lifecycleOwner, onUserInfoChangeObserver)
        // Runs after the observers are attached, so the values posted by the first load reach
        // them.
        firstLoadAsync()
    }

    private fun firstLoadAsync() {
        CoroutineScope(Dispatchers.Default).launch {
            // Turns the receipt sequence into a set, which drops duplicate receipts before they
            // are posted.
            receiptsLiveData.postValue(GJReceipt.Companion.suspendableAllSequence().toSet())
            claimValueLiveData.postValue(GJEnvironment.userInfoDataSource.claimDataLiveData.value)
        }
    }
}
