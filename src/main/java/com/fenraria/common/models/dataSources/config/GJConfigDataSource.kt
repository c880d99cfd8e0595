/*
 * Contract for a configuration source: banner models as LiveData, a newsletter status that can be
 * read and set, and a suspending refresh, plus logout and async preparation from the inherited
 * interfaces.
 */
package com.fenraria.common.models.dataSources.config

import androidx.lifecycle.LiveData
import com.fenraria.common.models.GJNewsletterStatus
import com.fenraria.common.models.bannerModels.GJBannerModel
import com.fenraria.common.utils.interfaces.GJAsyncPreparable
import com.fenraria.common.utils.interfaces.GJLogoutUseCaseEmitter

interface GJConfigDataSource: GJLogoutUseCaseEmitter, GJAsyncPreparable {

    val bannerModelsLiveData: LiveData<Collection<GJBannerModel>>
    var newsletterStatus: GJNewsletterStatus
    suspend fun refresh()
    val newsletterStatusLiveData: LiveData<GJNewsletterStatus>?

}
