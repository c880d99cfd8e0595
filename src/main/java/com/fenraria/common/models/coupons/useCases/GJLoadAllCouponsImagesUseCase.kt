/*
 * Fetches every coupon's image through the shared image loader on the IO dispatcher and counts how
 * many requests succeeded, which isSuccessful then reads. The coupon sequence is read twice: once
 * only to log its contents, then to collect the non-null image URLs. Those URLs go to chunkedPmap
 * with a chunk size of five, and each one becomes a Coil request. The logging helpers at the end
 * tag each message with the coupon and use-case classes.
 */
package com.fenraria.common.models.coupons.useCases

import android.content.Context
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.fenraria.common.models.coupons.GJCoupon
import com.fenraria.common.models.coupons.suspendableAllSequence
import com.fenraria.common.network.GJNetwork
import com.fenraria.common.useCase.GJSuspendableUseCase
import com.fenraria.common.utils.GJLogger
import com.fenraria.common.utils.chunkedPmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GJLoadAllCouponsImagesUseCase: GJSuspendableUseCase() {

    private val maxNumberOfImageLoadingAtTheSameTime = 5

    private var successCounter: Int = 0

    override val isSuccessful: Boolean get() = successCounter > 0

    override suspend fun execute(context: Context?): Unit = withContext(Dispatchers.IO) {
        log("START")
        // Without a context no image request can be built, so the run logs an error and returns
        // early, leaving successCounter at its earlier value.
        if (context == null) {
            error("it's required a valid context!. FAIL.")
            log("END")
            return@withContext
        }
        GJCoupon.suspendableAllSequence().toList()
            .also { log(it.toString()) }
        val imageUrls = GJCoupon.suspendableAllSequence()
            .mapNotNull { it.imageUrl }
            .toList()
            .also { log(it.toString()) }
        imageUrls
            .chunkedPmap(maxNumberOfImageLoadingAtTheSameTime) {
                val imageRequest = ImageRequest.Builder(context)
                    .data(it)
                    .build()

                GJNetwork.defaultImageLoader.execute(imageRequest)
            }
            .filter { it is SuccessResult }
            .let { successCounter = it.size }
        log("END $successCounter")
    }
}

internal fun GJLoadAllCouponsImagesUseCase.log(message: String) =
    GJLogger.logOperationOn(GJCoupon::class.java, this::class.java, message)

internal fun GJLoadAllCouponsImagesUseCase.error(message: String) =
    GJLogger.errorInOperationOn(GJCoupon::class.java, this::class.java, message)

private fun GJLoadAllCouponsImagesUseCase.success(message: String) =
    GJLogger.successInOperationOn(GJCoupon::class.java, this::class.java, message)

private fun GJLoadAllCouponsImagesUseCase.warning(message: String) =
    GJLogger.warningInOperationOn(GJCoupon::class.java, this::class.java, message)
