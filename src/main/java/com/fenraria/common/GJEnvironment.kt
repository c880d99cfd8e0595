/*
 * Holds the app's shared singletons: Retrofit service proxies built from GJNetwork's monolith
 * creator, data sources, a session provider and a photo data source. The services and data sources
 * are created lazily on first read. The session provider is constructed when the object
 * initializes but is only set up in prepareWith. The photo data source exists only after
 * prepareWith has run.
 */
package com.fenraria.common

import android.content.Context

import com.fenraria.common.models.dataSources.GJUserInfoDataSource
import com.fenraria.common.models.dataSources.GJUserInfoPreferencesDataSource
import com.fenraria.common.models.dataSources.PreferencesSessionProvider
import com.fenraria.common.models.dataSources.SessionProvider
import com.fenraria.common.models.dataSources.config.GJConcreteConfigDataSource
import com.fenraria.common.models.dataSources.config.GJConfigDataSource
import com.fenraria.common.models.dataSources.photos.GJConcretePhotoDataSource
import com.fenraria.common.models.dataSources.photos.GJPhotoDataSource
import com.fenraria.common.network.GJNetwork
import com.fenraria.common.network.services.ContactService
import com.fenraria.common.network.services.CouponService
import com.fenraria.common.network.services.DocumentsService
import com.fenraria.common.network.services.GJCouponSharingService
import com.fenraria.common.network.services.ReceiptService
import com.fenraria.common.network.services.SessionService
import com.fenraria.common.network.services.ShopService
import com.fenraria.common.network.services.StoresService
import com.fenraria.common.network.services.UserService
import com.fenraria.common.utils.interfaces.GJPreparable

object GJEnvironment : GJPreparable {

    // Network
    val userService: UserService by lazy { GJNetwork.monolithRetrofitServicesCreator.create(UserService::class.java) }
    /**
     * Every service here follows the same pattern. Kotlin's lazy defaults to synchronized mode, so
     * concurrent first reads build each proxy only once.
     */
    val contactService: ContactService by lazy { GJNetwork.monolithRetrofitServicesCreator.create(ContactService::class.java) }
    val sessionService: SessionService by lazy { GJNetwork.monolithRetrofitServicesCreator.create(SessionService::class.java) }
    val documentsService: DocumentsService by lazy { GJNetwork.monolithRetrofitServicesCreator.create(DocumentsService::class.java) }
    val storesService: StoresService by lazy { GJNetwork.monolithRetrofitServicesCreator.create(StoresService::class.java) }
    val receiptService: ReceiptService by lazy { GJNetwork.monolithRetrofitServicesCreator.create(ReceiptService::class.java) }
    val couponService: CouponService by lazy { GJNetwork.monolithRetrofitServicesCreator.create(CouponService::class.java) }
    val shopService: ShopService by lazy { GJNetwork.monolithRetrofitServicesCreator.create(ShopService::class.java) }
    val couponSharingService: GJCouponSharingService by lazy { GJNetwork.monolithRetrofitServicesCreator.create(GJCouponSharingService::class.java) }

    // Datasources
    val userInfoDataSource: GJUserInfoDataSource by lazy { GJUserInfoPreferencesDataSource() }

    /**
     * The first read may come from the lifecycle refresh coroutine on a background thread, so
     * construction can happen off the main thread.
     */
    val configDataSource: GJConfigDataSource by lazy { GJConcreteConfigDataSource() }

    // Providers
    val sessionProvider: SessionProvider = PreferencesSessionProvider()

    // Handlers
    private lateinit var mCachedReceiptPhotosHandler : GJPhotoDataSource
    /**
     * Reading this before prepareWith throws UninitializedPropertyAccessException, because the
     * backing lateinit field is still unset.
     */
    val photoDataSource : GJPhotoDataSource
        get() { return mCachedReceiptPhotosHandler }

    // Preparing initial state
        override fun prepareWith(context: Context) {
        // The application context is passed to both steps, so these process-lifetime singletons
        // hold no Activity or other short-lived context.
        prepareOthers(context.applicationContext)
        prepareProviders(context.applicationContext)
    }

    private fun prepareOthers(context: Context) {
        // Calling prepareWith again replaces the handler with a new instance. Callers holding the
        // old one keep using it.
        mCachedReceiptPhotosHandler = GJConcretePhotoDataSource(context)
    }

    private fun prepareProviders(context: Context) {
        // The provider already exists at this point. This call only gives it a context to work
        // with.
        sessionProvider.prepareWith(context)
    }
}
