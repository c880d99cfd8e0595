/*
 * Fetches FAQs from the user service, then stores them keyed by slug, and reports the store result
 * through isSuccessful.
 */
package com.fenraria.common.models.faq

import android.content.Context
import com.fenraria.common.GJEnvironment
import com.fenraria.common.models.persistence.GJCollectionsManager
import com.fenraria.common.useCase.GJSuspendableUseCase
import kotlinx.coroutines.withContext

class GJLoadFAQsUseCase: GJSuspendableUseCase() {

    /**
     * Stays false until execute assigns it.
     */
    private var mIsSuccessful: Boolean = false

    override val isSuccessful: Boolean get() {
        return mIsSuccessful
    }

    override suspend fun execute(context: Context?) {
        withContext(preferredDispatcher) {
            // Any exception thrown by the call becomes null here instead of propagating.
            val response = GJEnvironment.userService.runCatching { getFAQs() }.getOrNull()
            // A failed or bodiless response gives an empty map, and when two FAQs share a slug,
            // the later one is kept.
            val faqs = (response?.takeIf { it.isSuccessful }?.body()?.faqs ?: emptySet()).associateBy { it.slug }
            mIsSuccessful = GJCollectionsManager.suspendableCreateOrUpdate(faqs)
        }
    }

}
