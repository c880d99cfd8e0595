/*
 * Extends the shared cart view model with per-photo OCR success-rate results for receipts. Results
 * are held in a map keyed by UUID. That map is joined with the inherited photo list into a list of
 * checked photos. Entries are pruned whenever the photo list changes. wire registers the base
 * observers first and then the observer for the joined list.
 */
package com.fenraria.receipts_feature.activities.cart

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.fenraria.common.DynamicFeatures
import com.fenraria.common.models.GJUserCredentials
import com.fenraria.common.models.UserConfig
import com.fenraria.common.models.common.GJMoneyAmount
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.photos.GJPhoto
import com.fenraria.common.models.shops.GJSelectableShop
import com.fenraria.common.utils.liveData.CombinedLiveData
import com.fenraria.receipts_feature.models.GJOCRSuccessRateCheckedPhoto
import com.fenraria.receipts_feature.models.GJOCRSuccessRateResult
import java.util.UUID

class ViewModel : com.fenraria.common.activities.cart.ViewModel() {
    /**
     * Keys are matched against each photo's fileNameWithoutExtension. The map starts empty, so a
     * lookup before any result arrives yields null.
     */
    val filenameWithoutExtensionPerOCRSuccessRateResultLiveData =
        MutableLiveData<Map<UUID, GJOCRSuccessRateResult>>(mapOf())


    /**
     * Each photo yields one entry, in photo order, even when it has no result. Example: photos A
     * and B with only A in the map give A with its result and B with a null result passed to add
     * under kOCRSuccessRateResult.
     */
    val OCRSuccessRateResultListLiveData = CombinedLiveData(
        photosLiveData,
        filenameWithoutExtensionPerOCRSuccessRateResultLiveData
    )
    { photos, filenameWithoutExtensionPerOCRSuccessRateResult ->
        (photos ?: listOf()).map { photo: GJPhoto ->
            Pair(
                photo,
                (filenameWithoutExtensionPerOCRSuccessRateResult
                    ?: mapOf())[photo.fileNameWithoutExtension]
            )
        }.map { pair ->
            GJOCRSuccessRateCheckedPhoto(
                pair.first.toMap.add(
                    GJOCRSuccessRateCheckedPhoto.kOCRSuccessRateResult,
                    pair.second?.toMap
                )
            )
        }
    }

    init {
        // Drop OCR results of photos that are no longer present
        photosLiveData.observeForever { photos ->
            val allFileNamesWithoutUUID = photos.orEmpty().mapNotNull { it.fileNameWithoutExtension }

            // Example: results for A and C with photos A and B leave only A's result; the whole
            // map is replaced rather than edited in place.
            filenameWithoutExtensionPerOCRSuccessRateResultLiveData.value = (filenameWithoutExtensionPerOCRSuccessRateResultLiveData.value
                ?: mapOf())
                .filter { entry ->
                    allFileNamesWithoutUUID.contains(entry.key)
                }
        }
    }

    fun wire(
        lifecycleOwner: LifecycleOwner,
        onCouponsChangeObserver: Observer<Collection<GJCoupon>?>,
        onSelectedShopChangeObserver: Observer<GJSelectableShop?>,
        onTotalDiscountValueObserver: Observer<GJMoneyAmount?>,
        originalTotalPriceValueObserver: Observer<GJMoneyAmount?>,
        onUserCredentialsChanged: Observer<GJUserCredentials?>,
        onModeChange: Observer<DynamicFeatures.InstalledOnlyApp.ActivitiesWithInputValues.ReceiptsAwareCart.CartMode>,
        onUserConfigChange: Observer<UserConfig?>,
        onOCResultChange: Observer<List<GJOCRSuccessRateCheckedPhoto>>
    ) {
        super.wire(
            lifecycleOwner,
            onCouponsChangeObserver,
            onSelectedShopChangeObserver,
            onTotalDiscountValueObserver,
            originalTotalPriceValueObserver,
            onUserCredentialsChanged,
            onModeChange,
            onUserConfigChange
        )

        // Observed with the caller's lifecycle owner, so onOCResultChange only receives updates
        // while that owner is active.
        OCRSuccessRateResultListLiveData.observe(
            lifecycleOwner,
            onOCResultChange
        )
    }
}
