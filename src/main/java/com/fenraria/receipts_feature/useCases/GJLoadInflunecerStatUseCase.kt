/*
 * Fetches influencer stats through the user service and keeps the response body in response;
 * isSuccessful is true only when that body is non-null.
 */
package com.fenraria.receipts_feature.useCases

import android.content.Context
import com.fenraria.common.GJEnvironment
import com.fenraria.common.network.responses.GJInfluencerStatsResponse
import com.fenraria.common.useCase.GJSuspendableUseCase
import kotlinx.coroutines.withContext

class GJLoadInflunecerStatUseCase: GJSuspendableUseCase() {
    
    var response: GJInfluencerStatsResponse? = null
    
    override val isSuccessful: Boolean get() {
        
        return response != null
        
    }
    
    override suspend fun execute(context: Context?) {
    
        withContext(preferredDispatcher) {
            
            // Reassigned on every run. A thrown exception (swallowed by runCatching) or a missing
            // body leaves null, even after an earlier success.
            response =
                GJEnvironment.userService.runCatching {
                    
                    influencerStats()
                    
                }.getOrNull()?.body()
            
        }
        
    }
    
}
