/*
 * Keeps configuration data: banner models fetched from the user service and stored through the
 * collections manager, and a newsletter status held in shared settings. The banner dispatcher
 * reads the stored models and exposes them as bannerModelsLiveData. prepareWith registers that
 * dispatcher under the "GJBannerModel" key before it launches the first refresh. Setting
 * newsletterStatus sends a request, and the value is written to shared settings only after a
 * successful reply with a body. Logout deletes every stored banner model.
 */
package com.fenraria.common.models.dataSources.config

import android.content.Context
import androidx.lifecycle.LiveData
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.GJNewsletterStatus
import com.fenraria.common.models.bannerModels.GJBannerModel
import com.fenraria.common.models.bannerModels.all
import com.fenraria.common.models.bannerModels.deleteAll
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.network.extensions.successfulOrNull
import com.fenraria.common.network.requests.GJUpdateNewsletterFlagRequest
import com.fenraria.common.network.responses.GJResponse
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.GJSharedSettings
import com.fenraria.common.utils.liveData.GJLiveDataDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GJConcreteConfigDataSource: GJConfigDataSource {

    // Logout
    override val logoutUseCase: GJSuspendableUseCase = object: GJSuspendableUseCase() {
        override suspend fun execute(applicationContext: Context?) {
            // Deletion runs on the Default dispatcher, off the caller's thread.
            withContext(Dispatchers.Default) {
                GJBannerModel.deleteAll()
            }
        }
        // Fixed at true, whatever execute did.
        override val isSuccessful: Boolean
            get() = true
    }

    // Banner Models
    private var bannerModelsLiveDataDispatcher: GJLiveDataDispatcher<Collection<GJBannerModel>> =
        object : GJLiveDataDispatcher<Collection<GJBannerModel>>() {
            // Reads every stored banner model each time the dispatcher asks for data to publish.
            override suspend fun dataToDispatch(): Collection<GJBannerModel> {
                return GJBannerModel.all()
            }
        }
    override val bannerModelsLiveData: LiveData<Collection<GJBannerModel>>
        get() = bannerModelsLiveDataDispatcher.liveData

    private suspend fun refreshBannerModels() = withContext(Dispatchers.Default){
        // If banners() throws, or the chain yields null, the refresh returns early and the stored
        // banners stay as they were.
        val bannerModelsResponse =
            GJEnvironment.userService.runCatching { banners() }.getOrNull()?.successfulOrNull?.body()
                ?: return@withContext
        // Old banners are cleared first, so banners absent from the response don't remain;
        // associateBy keeps the last banner for a duplicate key.
        GJBannerModel.deleteAll()
        GJCollectionsManager.suspendableCreateOrUpdate(bannerModelsResponse.banners.associateBy { it.key })
    }

    // Newsletter Flag
    override val newsletterStatusLiveData: LiveData<GJNewsletterStatus>?
        get() = GJSharedSettings.newsletterStatusLiveData

    override var newsletterStatus: GJNewsletterStatus
        get() = GJSharedSettings.newsletterStatus
        set(value) {
            // The stored status changes only when the server answers, so the getter keeps
            // returning the old value until then. A failure, error response or empty body keeps
            // the previous status.
            GJEnvironment.userService.updateNewsletterFlag(GJUpdateNewsletterFlagRequest(value.asString)).enqueue(
                object : Callback<GJResponse> {
                    override fun onFailure(call: Call<GJResponse>, t: Throwable) {
                        // Writing the current value back still goes through the settings setter.
                        GJSharedSettings.newsletterStatus = GJSharedSettings.newsletterStatus
                    }

                    override fun onResponse(
                        call: Call<GJResponse>,
                        response: Response<GJResponse>
                    ) {
                        val ans = response.body()
                        GJSharedSettings.newsletterStatus = if (response.isSuccessful && ans != null) {
                            value
                        } else {
                            GJSharedSettings.newsletterStatus
                        }
                    }

                }
            )
        }

    // Prepareable
    override fun prepareWith(context: Context, onDone: (() -> Unit)?) {
        // dispatch banner model updates, then refresh
        GJCollectionsManager.registerOnUpdate("GJBannerModel", bannerModelsLiveDataDispatcher)

        // onDone runs only after refresh returns; if refresh throws, onDone is not called.
        CoroutineScope(Dispatchers.Default).launch {
            refresh()
            onDone?.invoke()
        }
    }

    // Refresh
    override suspend fun refresh() {
        // Only banner models are refreshed; the newsletter status is not fetched here.
        refreshBannerModels()
    }

}
