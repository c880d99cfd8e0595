/*
 * Retrofit calls for shared campaign links: fetching a campaign's shareable config by numeric id,
 * attaching the user through a shared link, and sending feedback. The last two both return
 * GJAttachedUserToCampaignResponse.
 */
package com.fenraria.common.network.services

import com.fenraria.common.network.requests.GJActivateCampaignFeedbackRequest
import com.fenraria.common.network.requests.GJActivateCampaignRequest
import com.fenraria.common.network.responses.GJAttachedUserToCampaignResponse
import com.fenraria.common.network.responses.GJCouponSharingResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface GJCouponSharingService {
    /**
     * All three paths start with a slash, so they resolve from the host root and ignore any path
     * in the base URL.
     */
    @GET("/campaigns/{shared_campaign_id}/shareable-config")
    suspend fun getSharableContent(
        @Path("shared_campaign_id") sharedCampaignId: Int
    ): Response<GJCouponSharingResponse>

    @POST("/campaigns/use-shared-link")
    suspend fun activateCampaignForUser(
        @Body request: GJActivateCampaignRequest,
    ): Response<GJAttachedUserToCampaignResponse>

    @POST("/campaigns/feedback")
    suspend fun activateCampaignFeedback(@Body request: GJActivateCampaignFeedbackRequest):
            Response<GJAttachedUserToCampaignResponse>
}
