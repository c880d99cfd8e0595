/*
 * Retrofit calls that fetch all coupons or one coupon by id. Both send the caller's reason as the
 * reason query parameter.
 */
package com.fenraria.common.network.services

import com.fenraria.common.network.responses.GJCouponResponse
import com.fenraria.common.network.responses.GJCouponsResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface CouponService {

    @GET("coupons")
    suspend fun getCoupons(@Query("reason") reason: String): Response<GJCouponsResponse>

    /**
     * The id fills the path, so id 42 requests coupons/42.
     */
    @GET("coupons/{id}")
    suspend fun getCoupon(@Path("id") id: String, @Query("reason") reason: String): Response<GJCouponResponse>
}
